package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

/**
 * Listener tied to one AudioItem that forwards load results to the activity.
 */
final class AudioplayerActivity$16 implements AudioLoader.LoadListener
{
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}


	@Override
	public final void onLoaded(AudioResult r)
	{
		outer.onAudioLoaded(item, r);
	}


	@Override
	public final void onError(String trackId, int errorCode)
	{
		
		// only these error codes keep the track id
		if (errorCode == -3 || errorCode == -1)
		{
			outer.failedTrackId = trackId;
		}
	}
}
