package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. It does only the
 * host's part: it runs the services the app starts or binds (ServiceRunner) and registers, for
 * each asset track, the media info that Robolectric's MediaPlayer needs (the tracks are one second
 * long and carry no metadata tags).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// The data source Robolectric's media classes see for an asset
	static DataSource assetSource(Context context, String name) throws IOException
	{
		// A file descriptor is known by its offset in the app's package
		DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = context.getAssets().openFd(name))
		{
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	// Starts the manifest's launcher activity as Android would, with the app's services running
	static Activity launch(ServiceRunner runner) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		for (String file : application.getResources().getStringArray(R.array.playlist_files))
			if (!file.contains("://"))
				ShadowMediaPlayer.addMediaInfo(assetSource(application, file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		runner.bindable(AudioCacheService.class);
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		runner.run();
		return activity;
	}

	// The texts of the text views under a view, in order
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
			texts.add(((TextView)view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
		return texts;
	}

	@Test
	public void launch() throws Exception
	{
		ServiceRunner runner = new ServiceRunner(RuntimeEnvironment.getApplication());
		Activity activity = launch(runner);
		RecyclerView grid = activity.findViewById(R.id.tracks);
		System.out.println("Tracks on screen:");
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println("  " + String.join(" - ", texts(grid.getChildAt(i))));

		View first = grid.getChildAt(0);
		first.performClick();
		runner.run();
		System.out.println("Tapped " + texts(first).get(0) + ": " + (AudioService.player != null && AudioService.player.isPlaying()
				? "playing, " + AudioService.player.getDuration() + " ms" : "nothing plays"));

		first.performLongClick();
		runner.run();
		Dialog details = ShadowDialog.getLatestDialog();
		System.out.println("Details dialog:");
		for (String text : texts(details.getWindow().getDecorView()))
			if (!text.isEmpty())
				System.out.println("  " + text);
	}
}
