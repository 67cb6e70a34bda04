/*
 * Holds the piano app's defaults and shared tables as public static fields and prepares
 * process-wide state in init. init first swaps in the piano help text, then points the song path
 * at the files directory, turns on the keyboard and its renderer, builds the chord and scale
 * tables from the Context, and fills fields of a second AppConfig class in another package.
 * chordTable and scaleTable stay null until init runs. The remaining fields are set when the class
 * loads, and PianoPreferences reads several of them as preference defaults.
 */
package com.soltevo.android.pianoinstructor;

import android.content.Context;
import android.graphics.Color;

import com.soltevo.android.midi.DefinitionRegistry;
import com.soltevo.android.midi.ScaleTable;
import com.soltevo.android.midi.config.AppConfig;

public final class PianoConfig
{
	public static boolean enableAdvancedMode;
	/**
	 * Kept as strings because the octave preferences are stored as strings; PianoPreferences
	 * parses "2" to 2.0 and "6" to 6.
	 */
	public static String DEFAULT_PLAY_OCTAVES = "2";
	public static String DEFAULT_VIEW_OCTAVES = "6";
	public static int DEFAULT_PERFORMANCE = 70;
	public static DefinitionRegistry chordTable = null;
	public static ScaleTable scaleTable = null;
	public static boolean assistedModeEnabled = false;
	public static boolean lessonActive = false;
	public static int DEFAULT_SYNTH_INSTRUMENT = 3;
	public static boolean showVertLinesDefault = false;
	public static boolean showMidiNumsDefault = false;
	public static boolean sustainAllowed = false; 
	public static boolean tempoAskDefault = false;
	public static boolean sustainDefault = false;
	/**
	 * Color.parseColor runs when the class is first loaded and gives a packed ARGB int, here
	 * "#444444" with full alpha.
	 */
	public static int blackKeyColor = Color.parseColor("#444444");
	public static int whiteKeyColor = Color.parseColor("#FFFFFF");
	public static double keyScale = 2.3;
	public static int DEFAULT_TRACK_MODE = 2;
	public static boolean chordsDefault = true; 
	public static boolean userChordsDefault = true; 
	
	public static int DEFAULT_OCTAVE_SPAN = 7;
	public static int DEFAULT_START_OCTAVE = 5;
	public static int DEFAULT_KEYS_PER_OCTAVE = 12;
	public static boolean showNoteLettersDefault = true;
	/** An interstitial ad follows every this many banners. */
	public static int interstitialInterval = 3;

	/**
	 * Run by the piano screen before its base class builds the player: the app's storage folder,
	 * the keyboard overlays, the chord and scale tables and the values the menus and dialogs read.
	 */
	public static void init(Context context) {
		showPracticeHelpText();
		AppConfig.currentSongPath = context.getFilesDir().getPath() + "/";
		AppConfig.keyboardEnabled = true;
		AppConfig.rendererEnabled = true;
		// Each call builds new tables and replaces the ones from any earlier call.
		chordTable = new DefinitionRegistry(context);
		scaleTable = new ScaleTable(context);
		// Fully qualified because this AppConfig shares its simple name with the one imported
		// above.
		com.soltevo.android.constants.AppConfig.appName = context.getString(R.string.app_name);
		com.soltevo.android.constants.AppConfig.eulaAppName = com.soltevo.android.constants.AppConfig.appName;
		com.soltevo.android.constants.AppConfig.adUnitId = context.getFilesDir().getPath();
		com.soltevo.android.constants.AppConfig.vibrateOnEvent = true;
		com.soltevo.android.constants.AppConfig.showOpenSourceLicenses = true;
		com.soltevo.android.constants.AppConfig.showLanguageMenu = true;
	}
	public static void showPracticeHelpText() {
		AppConfig.NO_FILE_HELP_MESSAGE = "If you want to practise on the virtual piano  you can load a song from our included files. Piano Instructor works with .mid and .kar files. Press on the \"Load Song\" option to find more songs.";	
	}
}
