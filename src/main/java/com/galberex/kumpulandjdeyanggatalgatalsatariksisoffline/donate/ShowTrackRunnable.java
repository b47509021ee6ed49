/*
 * Fills the player screen's track details from the track alone, with its id and title and with
 * artist, album, genre and comment left empty. It then marks the details ready and shows dialog 2.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class ShowTrackRunnable implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	ShowTrackRunnable(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Dialog 3 is closed and the track info request ended before any detail field changes.
		activity.removeDialog(3);
		activity.endTrackInfoRequest();
		activity.prepareDetailsDialog();
		activity.detailTrackId = item.trackId;
		activity.detailArtist = "";
		activity.detailAlbum = "";
		activity.detailGenre = "";
		activity.detailComment = "";
		activity.detailTitle = item.title;
		activity.updateTrackDetails();
		activity.detailsReady = true;
		activity.showDialog(2);
	}
}
