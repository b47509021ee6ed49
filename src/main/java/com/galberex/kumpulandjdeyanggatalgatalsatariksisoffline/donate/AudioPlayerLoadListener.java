package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Passes load results to AudioPlayer.handleAudioResult with the item this listener was created
 * for.
 */
final class AudioPlayerLoadListener implements
        AudioLoader.Listener {
    final /*package*/ AudioPlayer player;
    final /*package*/ AudioItem item;

    AudioPlayerLoadListener(AudioPlayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void onResult(AudioResult result) {
        AudioPlayer.handleAudioResult(player, item, result);
    }

    @Override
    public final void onError(String resource, int error) {
        // Only codes -3 and -1 record the resource in loadError; other codes are dropped.
        if (error == -3 || error == -1)
            player.loadError = resource;
    }
}
