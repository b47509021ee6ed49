package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Shows the details dialog with only the item's id and title, clearing all other fields.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.prepareDetailsDialog();
		outer.detailTrackId = item.trackId;
		outer.detailArtist = "";
		outer.detailAlbum = "";
		outer.detailGenre = "";
		outer.detailComment = "";
		outer.detailTitle = item.title;
		outer.updateTrackDetails();
		outer.detailsReady = true;
		outer.showDialog(2);
	}
}
