/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be got;
 * the detail fields keep their earlier values.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
	final AudioplayerActivity activity;

	TrackErrorRunnable(AudioplayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
