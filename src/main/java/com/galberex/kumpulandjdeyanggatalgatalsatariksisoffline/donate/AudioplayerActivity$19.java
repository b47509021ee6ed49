package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivity$19(AudioplayerActivity activity) {
		outer = activity;
	}
	
	@Override
	public void run()
	{
		outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
