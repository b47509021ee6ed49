package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class AudioPlayerTrackInfoListener implements
        TrackInfoCallback {
    final /*package*/ AudioPlayer player;
    final /*package*/ AudioItem item;

    AudioPlayerTrackInfoListener(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * A null result leaves artist, album and genre empty rather than keeping values from an
     * earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        player.removeDialog(3);
        AudioPlayer.clearTrackInfo(player);
        player.itemTitle = item.title;
        if (result != null) {
            player.artist = result.artist;
            player.album = result.album;
            player.genre = result.genre;
        }
        else {
            player.artist = "";
            player.album = "";
            player.genre = "";
        }
        player.lyrics = "";
        player.itemPath = item.path;
        AudioPlayer.updateTrackViews(player);
        player.hasTrackInfo = true;
        // Here resetTrackState runs after hasTrackInfo is set; AudioPlayerShowTrackRunnable calls
        // it before filling the fields.
        AudioPlayer.resetTrackState(player);
        player.showDialog(2);
    }
}
