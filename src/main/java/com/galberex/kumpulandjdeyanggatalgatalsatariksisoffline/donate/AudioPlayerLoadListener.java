package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Passes load results to AudioplayerActivity.onAudioLoaded with the item this listener was created
 * for.
 */
final class AudioPlayerLoadListener implements
        AudioLoader.LoadListener {
    final /*package*/ AudioplayerActivity player;
    final /*package*/ AudioItem item;

    AudioPlayerLoadListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    @Override
    public final void onLoaded(AudioResult result) {
        player.onAudioLoaded(item, result);
    }

    @Override
    public final void onError(String resource, int error) {
        // Only ERROR_NOT_PREPARED and ERROR_NOT_FOUND record the resource in failedTrackId; other
        // codes are dropped.
        if (error == AudioLoader.ERROR_NOT_PREPARED || error == AudioLoader.ERROR_NOT_FOUND)
            player.failedTrackId = resource;
    }
}
