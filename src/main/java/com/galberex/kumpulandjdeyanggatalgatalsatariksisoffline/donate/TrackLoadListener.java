/*
 * Passes AudioLoader callbacks for one AudioItem to AudioplayerActivity: a successful load is
 * forwarded together with its item, while an error only records the track id on the activity, and
 * only for two error codes.
 */
package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

final class TrackLoadListener implements AudioLoader.LoadListener
{
	final AudioplayerActivity activity;
	final AudioItem item;

	TrackLoadListener(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onLoaded(AudioResult r)
	{
		activity.onAudioLoaded(item, r);
	}


	@Override
	public final void onError(String trackId, int errorCode)
	{
		
		// only these error codes keep the track id
		if (errorCode == AudioLoader.ERROR_NOT_PREPARED || errorCode == AudioLoader.ERROR_NOT_FOUND)
		{
			activity.failedTrackId = trackId;
		}
	}
}
