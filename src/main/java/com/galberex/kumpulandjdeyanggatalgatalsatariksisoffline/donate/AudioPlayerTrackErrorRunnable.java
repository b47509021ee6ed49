/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no detail
 * fields are changed.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.widget.Toast;

final class AudioPlayerTrackErrorRunnable implements Runnable {
    final /*package*/ AudioplayerActivity player;
    AudioPlayerTrackErrorRunnable(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
