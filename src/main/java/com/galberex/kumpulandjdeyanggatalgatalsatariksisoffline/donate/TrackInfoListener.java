/*
 * Takes the artist, album and genre read from a track's file and copies them into the player
 * screen's details. The track's id and title come from the item, and dialog 2 is shown last.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class TrackInfoListener implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;

	TrackInfoListener(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.endTrackInfoRequest();
		
		activity.detailTrackId = item.trackId;
		
		// A null info means the file named none of the three, so each field is set to empty
		// instead of keeping the previous track's values.
		if (trackInfo != null)
		{
			activity.detailArtist = trackInfo.artist;
			activity.detailAlbum = trackInfo.album;
			activity.detailGenre = trackInfo.genre;
		}
		else
		{
			activity.detailArtist = "";
			activity.detailAlbum = "";
			activity.detailGenre = "";
		}
		
		activity.detailComment = "";
		activity.detailTitle = item.title;
		activity.updateTrackDetails();
		activity.detailsReady = true;
		activity.prepareDetailsDialog();
		activity.showDialog(2);
	}
}
