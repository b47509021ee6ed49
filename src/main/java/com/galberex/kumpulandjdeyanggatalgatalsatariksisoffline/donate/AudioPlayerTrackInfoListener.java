/*
 * Takes the result of a track-info lookup and fills the activity's detail fields before showing
 * dialog 2: title and track id come from the item, artist, album and genre come from the result,
 * and the comment is always blanked.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class AudioPlayerTrackInfoListener implements
        TrackInfoCallback {
    final /*package*/ AudioplayerActivity player;
    final /*package*/ AudioItem item;

    AudioPlayerTrackInfoListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        player.removeDialog(3);
        player.endTrackInfoRequest();
        player.detailTitle = item.title;
        // A null result still shows the details dialog, with empty artist, album and genre, rather
        // than reporting an error.
        if (result != null) {
            player.detailArtist = result.artist;
            player.detailAlbum = result.album;
            player.detailGenre = result.genre;
        }
        else {
            player.detailArtist = "";
            player.detailAlbum = "";
            player.detailGenre = "";
        }
        player.detailComment = "";
        player.detailTrackId = item.trackId;
        player.updateTrackDetails();
        player.detailsReady = true;
        // Here prepareDetailsDialog runs after detailsReady is set; AudioPlayerShowTrackRunnable calls
        // it before filling the fields.
        player.prepareDetailsDialog();
        player.showDialog(2);
    }
}
