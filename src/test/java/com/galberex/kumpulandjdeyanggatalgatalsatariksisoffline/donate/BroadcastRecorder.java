/*
 * Records local broadcasts in arrival order for tests. actions() and last() first idle the main
 * looper, so broadcasts still waiting for delivery are counted.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records the local broadcasts of the given actions, in order.
 */
final class BroadcastRecorder extends BroadcastReceiver
{
	final List<Intent> intents = new ArrayList<Intent>();

	static BroadcastRecorder listen(Context context, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent that carries the default category matches only if the filter lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastRecorder recorder = new BroadcastRecorder();
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
		return recorder;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		intents.add(intent);
	}

	// The actions received so far, after delivering what is queued on the main looper
	List<String> actions()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : intents)
			actions.add(intent.getAction());
		return actions;
	}

	Intent last()
	{
		actions();
		// Throws IndexOutOfBoundsException if nothing has been received yet.
		return intents.get(intents.size() - 1);
	}
}
