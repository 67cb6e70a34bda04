/*
 * Reads and writes the piano app's settings in the default SharedPreferences and, as an activity,
 * shows the settings screen built from XML. Values chosen from lists are stored as strings, so
 * their getters parse them with Integer.parseInt or Double.parseDouble and throw
 * NumberFormatException on text that is not a number. Switches are read as booleans, and two
 * values are stored as ints. Several defaults come from PianoConfig, others are literals, and the
 * last-used synth instrument is the only value this class writes.
 */
package com.soltevo.android.pianoinstructor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.soltevo.android.common.res.R;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.pi.ui.PianoActivity;

public class PianoPreferences extends PreferenceActivity
{
	public static int getLastSynthInstrument(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		// Stored as an int by setLastSynthInstrument under the same key; falls back to
		// PianoConfig.DEFAULT_SYNTH_INSTRUMENT, 3, while nothing is saved.
		return  prefs.getInt("lastUsedSynthInstrPref", PianoConfig.DEFAULT_SYNTH_INSTRUMENT);		
	}
	public static int getTrackMode(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		// A stored list value such as "2" is parsed to 2; with nothing stored, the literal "3"
		// gives 3.
		return Integer.parseInt(prefs.getString("trackModePref", "3"));
	}
	public static int getWhiteKeysColor(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		return Integer.parseInt(prefs.getString("whiteKeysColorPref", "1"));
	}
	public static int getBlackKeysColor(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		return Integer.parseInt(prefs.getString("blackKeysColorPref", "1"));
	}

	public static int getLookAheadTime(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		// The default is built from AppConfig.lookAheadMs at call time, e.g. 6000 becomes "6000",
		// then is parsed back.
		return  Integer.parseInt(prefs.getString("lookAheadTimePref", AppConfig.lookAheadMs+""));		
	}
	
	/**
	 * commit writes before returning, so a following getLastSynthInstrument call sees instrNo.
	 */
	public static void setLastSynthInstrument(Activity activity, int instrNo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.putInt("lastUsedSynthInstrPref",instrNo);
		editor.commit();
	}

	
	public static boolean isAssistedKeyboard(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("assistedKeyboardPref", true);
	}

	public static boolean isTwoRowsViewMode(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("twoRowsViewModePref", false);
	}

	public static boolean isShowMidiNums(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showMidiNumsPref", false);
	}

	public static boolean isShowAllNotes(PianoActivity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("showAllNotesPref", false);		
	}

	/**
	 * Worked cases with the switch on: 19 falls in 16 to 23 and gives true, 47 falls between 46
	 * and 48 and gives false, and 104 lands in the gap before 109 and gives false. The ranges
	 * 48-49, 50-79 and 80-103 join into one run from 48 to 103. With the switch off, every instr
	 * gives false, since && stops before the range checks.
	 */
	public static boolean isUseSustainNote(PianoActivity activity, int instr) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// only instrument programs whose notes are held get sustain
		boolean enabled = prefs.getBoolean("useSustainNotesPref", true) &&
                             ((instr>=16 && instr <=23)
                                      ||
                                      (instr>=40 && instr <=46)
                                      ||
                                      (instr>=48 && instr <=49)
                                      ||
                                      (instr>=50 && instr <=79)
                                      ||
                                      (instr>=80 && instr <=103)
                                      || 
                                      (instr>=109 && instr <=111)
                                      ||
                                      (instr>=122 && instr <=126)
                                  );
		return enabled;		
    }
	
	/**
	 * Silences lint's WrongConstant check for this method.
	 */
	@SuppressLint("WrongConstant")
	@Override
	protected void 	onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// Set before the screen is built, so the caller gets result code 10300 with an empty
		// Intent however the screen is left, unless setResult is called again later.
		setResult(10300, new Intent());
		// The lite XML is added first, so when enableAdvancedMode is set, the debug preferences
		// appear after it on the same screen.
		addLitePreferences(); 
		if (PianoConfig.enableAdvancedMode) addPreferencesFromResource(R.xml.settings_debug);
	}

	public static int getViewOctaves(Activity activity) {
		return Integer.parseInt(
							PreferenceManager.getDefaultSharedPreferences(activity).
							getString("viewOctavesPref", PianoConfig.DEFAULT_VIEW_OCTAVES)
				    );
	}

	/**
	 * Parsed as a double, so the default "2" gives 2.0 and a stored fractional string keeps its
	 * fraction.
	 */
	public static double getPlayOctaves(Activity activity) {
		return 
			Double.parseDouble(
							PreferenceManager.getDefaultSharedPreferences(activity).
							getString("playOctavesPref", PianoConfig.DEFAULT_PLAY_OCTAVES)
					);
	}

	public static int getSynthInstrument(Activity activity) {
		SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		// Unlike getLastSynthInstrument, this reads a string list value with its own literal
		// default "3".
		return Integer.parseInt(prefs.getString("synthInstrumentPref", "3"));		
	}
	
	public static boolean isAskTempo(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("askTempoPref", false);
	}

	
	public static boolean isChordsOn(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("chordsOnPref", PianoConfig.chordsDefault);
	}

	public static boolean isUserChordsOn(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("userChordsOnPref", PianoConfig.userChordsDefault);
	}
	
	public static boolean isShowNoteLetters(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showNoteLettersOnPref", true);
	}
	
	public static boolean isShowNoteCircle(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showNoteCircleOnPref", true);
	}
	

public static boolean isShowStartOctave(Activity activity) {
	return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showStartOctaveOnPref", true);
}

	
	public static boolean isShowScoreSum(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showScoreSumPref", false);
	}

	public static boolean isEnableEnhancedSynth(Activity activity) {
	    return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enableEnhancedSynthPref", false);
	}

	/**
	 * Same shape as isEnableEnhancedSynth but a separate key whose default is true, and it accepts
	 * only a PianoActivity.
	 */
	public static boolean isEnableEnhancedSynth2(PianoActivity activity) {
	 	SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("enableEnhancedSynth2Pref", true);
	}
	
	public static boolean isIndicateLHNotes(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("indicateLHNotesPref", true);
	}
	public static int getMode(Activity activity) {
	    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("modePref","3"));
	}

	public static int getPerformance(Activity activity) {
	    // Stored as an int, so it uses getInt; PianoConfig.DEFAULT_PERFORMANCE, 70, applies while
	    // the key is unset.
	    return PreferenceManager.getDefaultSharedPreferences(activity).getInt("performancePref", PianoConfig.DEFAULT_PERFORMANCE);
	}

	
	/**
	 * Called from onCreate before the optional debug preferences are added.
	 */
	public void addLitePreferences() {
    	addPreferencesFromResource(R.xml.settings_lite);	
	}
	public static boolean isShowVertLines(Activity activity) {
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        return prefs.getBoolean("showVertLinesPref", PianoConfig.showVertLinesDefault);
	}
	
}
