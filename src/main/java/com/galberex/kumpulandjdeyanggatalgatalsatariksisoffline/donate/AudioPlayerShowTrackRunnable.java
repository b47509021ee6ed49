/*
 * Fills the activity's detail fields with only the item's title and track id, blanking artist,
 * album, genre and comment, then removes dialog 3, ends the track-info request, calls
 * prepareDetailsDialog before the fields are set, and shows dialog 2.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class AudioPlayerShowTrackRunnable implements Runnable {
    final /*package*/ AudioplayerActivity player;
    final /*package*/ AudioItem item;
    AudioPlayerShowTrackRunnable(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.endTrackInfoRequest();
        player.prepareDetailsDialog();
        player.detailTitle = item.title;
        player.detailArtist = "";
        player.detailAlbum = "";
        player.detailGenre = "";
        player.detailComment = "";
        player.detailTrackId = item.trackId;
        player.updateTrackDetails();
        player.detailsReady = true;
        player.showDialog(2);
    }
}
