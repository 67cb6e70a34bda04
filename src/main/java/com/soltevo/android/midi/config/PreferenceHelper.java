/*
 * Static readers and writers over the app's default SharedPreferences, each bound to one fixed key
 * and a default that applies while that key is unset. The two volume values are floats written
 * with commit, which saves before returning, and read back under the same key with the getter's
 * default. Two boolean defaults come from AppConfig fields rather than literals.
 */
package com.soltevo.android.midi.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Only static methods are used here; each needs an Activity only as the Context that locates the
 * default preference file.
 */
public final class PreferenceHelper extends PreferenceActivity
{
	public static boolean isDisclaimerAccepted(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("disclaimerPref", false);
	}
	public static boolean isOnlyTracksWithNotes(Activity activity) {
		// The default is read from AppConfig on each call, so changing onlyTracksWithNotesDefault
		// changes the result only while the key is unset.
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onlyTracksWithNotesPref", AppConfig.onlyTracksWithNotesDefault);
	}

	public static boolean isOnlyTracksWithoutPercussion(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onlyTracksWithoutPercussionPref", AppConfig.onlyTracksWithoutPercussionDefault);
	}
	
	public static boolean isKeepScreenOn(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("keepScreenOnPref", true);
	}

	/**
	 * Returns 0.4 until setMidiVolume has stored a value; a value stored under this key with
	 * another type makes getFloat throw ClassCastException.
	 */
	public static float getMidiVolume (Activity a) {
		return PreferenceManager.getDefaultSharedPreferences(a).getFloat("midiVolume", 0.4f);
	}

	public static void setMidiVolume (Activity a, float v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(a).edit();
		editor.putFloat("midiVolume", v);
		editor.commit();
	}
	public static float getSynthVolume (Activity a) {
		return PreferenceManager.getDefaultSharedPreferences(a).getFloat("synthVolume", 0.5f);
	}
	public static void setSynthVolume (Activity a, float v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(a).edit();
		editor.putFloat("synthVolume", v);
		editor.commit();
	}

	public static boolean isShowHints(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showHintsPref", true);
	}

	public static boolean isKaraokeOn(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("karaokeOnPref", false);
	}

}
