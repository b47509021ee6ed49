/*
 * Reports whether the device has a connected active network, using a Context that init stores;
 * isConnected reads that static field, so init must run first.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService gives it its Context.
 */
final class NetworkChecker {
	private static Context context;

	private NetworkChecker() {
	}

	static void init(Context context) {
		// The application context is stored so the static field does not hold on to an activity or
		// service.
		NetworkChecker.context = context.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	static boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}
}
