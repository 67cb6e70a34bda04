package com.soltevo.android.vmidiui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevo.android.midi.MidiPlayerView;

/**
 * Pauses playback when the screen goes off and clears the flag when it comes back on. The activity
 * field must be set before any broadcast arrives.
 */
public class ScreenReceiver extends BroadcastReceiver {
	public static final String TAG = "com.soltevo.android.vmidiui.j";
	public static boolean screenOn = true;

	public static PianoBaseActivity activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOn = false;
			if (activity.playerView!=null)
			{
				activity.playerView.stopPlayback();
				activity.playerView.pausePlayback();
				MidiPlayerView.keyLocked = true;
				activity.onPause();
			}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Playback is not resumed here. Only the flags change.
			screenOn = true;
			if (activity.playerView!=null)
			{
				MidiPlayerView.keyLocked = false;
			}
		}
	}
}
