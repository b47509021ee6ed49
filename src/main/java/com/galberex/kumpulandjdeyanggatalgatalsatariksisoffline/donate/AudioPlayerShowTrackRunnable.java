package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Shows the item with every track field empty, without waiting for track info. State is reset
 * before the fields are filled.
 */
final class AudioPlayerShowTrackRunnable implements Runnable {
    final /*package*/ AudioPlayer player;
    final /*package*/ AudioItem item;
    AudioPlayerShowTrackRunnable(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioPlayer.clearTrackInfo(player);
        AudioPlayer.resetTrackState(player);
        player.itemTitle = item.title;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.lyrics = "";
        player.itemPath = item.path;
        AudioPlayer.updateTrackViews(player);
        player.hasTrackInfo = true;
        player.showDialog(2);
    }
}
