package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		// The track id and title always come from the item, not from trackInfo.
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		
		outer.detailTrackId = item.trackId;
		
		// With no track info, the fields are cleared so the previous track's artist, album and
		// genre are not shown.
		if (trackInfo != null)
		{
			outer.detailArtist = trackInfo.artist;
			outer.detailAlbum = trackInfo.album;
			outer.detailGenre = trackInfo.genre;
		}
		else
		{
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailGenre = "";
		}
		
		outer.detailComment = "";
		outer.detailTitle = item.title;
		outer.updateTrackDetails();
		outer.detailsReady = true;
		outer.prepareDetailsDialog();
		outer.showDialog(2);
	}
}
