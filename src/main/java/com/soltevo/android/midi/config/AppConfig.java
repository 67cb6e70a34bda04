/*
 * Holds process-wide settings as public static fields: color strings in hex form, user-facing
 * message text, working file names and runtime flags. There are no methods, so other classes read
 * and assign these fields directly, and every change is seen by all code in the process. Some
 * fields serve elsewhere as preference defaults, and PianoConfig.init overwrites others at
 * startup, such as the help message, the song path and the keyboard flags.
 */
package com.soltevo.android.midi.config;

public class AppConfig
{
	public static String WHITE_TEXT_COLOR = "#FFFFFF";
	public static String LIGHT_GRAY_COLOR = "#D0D0D0";
	public static String PALE_GRAY_COLOR = "#EEEEEE";
	public static String GRAY_COLOR = "#9A9A9A";
	public static String RED_COLOR = "#FF0000";
	/**
	 * Eight hex digits instead of six; the last six repeat HIGHLIGHT_COLOR's 77EAFB, and in
	 * Android's #AARRGGBB form the extra leading pair is the alpha.
	 */
	public static String TRANSLUCENT_CYAN_COLOR = "#8877EAFB";
	public static String TRANSLUCENT_YELLOW_COLOR = "#88FBEA77";
	public static boolean debugModeEnabled = false;
	public static String NO_FILE_LOADED_MESSAGE = "No file loaded";
	public static String NO_FILE_HELP_MESSAGE = "You can load a song from our included files. This App works with .mid and .kar files. You can find more song files using the \"Load Song\" button.";
	public static boolean autoScrollEnabled = true;
	public static boolean keyboardEnabled = false;
	public static boolean recordingActive = false;
	public static boolean useHardwareLocks = false;
	public static boolean songReady = false;
	/**
	 * Fallback for the look-ahead preference; PianoPreferences.getLookAheadTime turns it into the
	 * string default "6000".
	 */
	public static int lookAheadMs = 6000;
	public static int playbackPosition = 0;
	public static boolean showWelcomeFlag = true;
	public static boolean soundEnabled = true;
	/**
	 * PianoConfig.init sets this to the app's files directory with a trailing slash, so a file
	 * name can be appended directly.
	 */
	public static String currentSongPath = null;
	public static String CACHE_FILE_NAME = "cacheFile.mid";
	public static String TEMP_FILE_NAME = "tmpFileTmp.mid";
	public static boolean onlyTracksWithNotesDefault = false;
	public static boolean onlyTracksWithoutPercussionDefault = false;
	public static String lastError = "";
	public static boolean stepMode = false;
	public static String TEMP_DIR_NAME = "pianoinstructortmp";
	public static boolean hasUnsavedChanges = false;
	public static boolean metronomeEnabled = true;
	public static boolean showTouchAreas = true;

	public static boolean settingsChanged = false;

	public static boolean keyboardVisible = false;
	public static boolean useSoundPool = false;
	public static String HIGHLIGHT_COLOR = "#77EAFB";
	/**
	 * These copy the referenced field's value once, when the class is initialized; assigning
	 * HIGHLIGHT_COLOR or WHITE_TEXT_COLOR later does not change them.
	 */
	public static String WHITE_KEY_TEXT_COLOR = WHITE_TEXT_COLOR;
	public static String HIGHLIGHT_TEXT_COLOR = HIGHLIGHT_COLOR;
	public static String HIGHLIGHT_BG_COLOR = HIGHLIGHT_COLOR;
	public static String WHITE_BG_COLOR = WHITE_TEXT_COLOR;
	public static String WHITE_LABEL_COLOR = WHITE_TEXT_COLOR;
	public static String HIGHLIGHT_LABEL_COLOR = HIGHLIGHT_COLOR;
	public static String RED_NOTE_COLOR = "#FF4A4A";
	public static String BLUE_NOTE_COLOR = "#4A4AFF";
	public static String HIGHLIGHT_BORDER_COLOR = HIGHLIGHT_COLOR;
	public static boolean displayEnabled = true;
	/** Gates the keyboard overlay renderer together with keyboardEnabled. */
	public static boolean rendererEnabled = false;
	/** When set, the frame wait is skipped while there is nothing to wait for. */
	public static boolean skipWaitWhenIdle = false;
	public static boolean altHighlightColors = false;

}
