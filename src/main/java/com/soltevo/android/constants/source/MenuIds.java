/*
 * Integer constants for the options menus and the file context menu, grouped in runs of values:
 * common items 11 to 22, piano items 31 to 44, player actions 51 to 68 and file items 71 to 74.
 * The alias blocks reuse those values, so two names with equal values select the same item. A
 * single switch cannot list both names as separate cases, because duplicate constant case labels
 * do not compile.
 */
package com.soltevo.android.constants.source;

/**
 * Menu item ids; an item's id is its value minus one. The options menu of the player holds the
 * piano items and the common items together, so their values differ; several names stand for
 * one item.
 */
public final class MenuIds {

    // Common options items (MenuActivity, BaseActivity)
    public static final int settings = 11;
    public static final int language = 12;
    public static final int help = 13;
    public static final int upgrade = 14;
    public static final int rateApp = 15;
    public static final int share = 16;
    public static final int otherApps = 17;
    public static final int license = 18;
    public static final int openSourceLicenses = 19;
    public static final int privacyPolicy = 20;
    public static final int uninstall = 21;
    public static final int exit = 22;

    /**
     * Each name here equals the common item above it one to one, so settingsMenuId and settings
     * select the same item, value 11, whose id is 10.
     */
    public static final int settingsMenuId = settings;
    public static final int languageMenuId = language;
    public static final int helpMenuId = help;
    public static final int upgradeMenuId = upgrade;
    public static final int rateMenuId = rateApp;
    public static final int shareMenuId = share;
    public static final int otherAppsMenuId = otherApps;
    public static final int licenseMenuId = license;
    public static final int openSourceMenuId = openSourceLicenses;
    public static final int privacyMenuId = privacyPolicy;
    public static final int uninstallMenuId = uninstall;
    public static final int exitMenuId = exit;

    // Piano screen items
    public static final int LOAD_SONG = 31;
    public static final int INSTRUMENT = 32;
    public static final int TRACKS = 33;
    public static final int SETTINGS = 34;
    public static final int PRACTICE_MODE = 35;
    public static final int TEMPO_SPEED = 36;
    public static final int SEARCH_WEB = 37;
    public static final int SET_LOOP = 38;
    public static final int STOP_LOOP = 39;
    public static final int VOLUME = 40;
    public static final int LYRICS = 41;
    public static final int RESET_PIANO = 42;
    public static final int ADD_FAVORITE = 43;
    public static final int FILE_PROPERTIES = 44;

    // Player base: items that get an icon, and the actions it handles
    public static final int MENU_HELP = help;
    /**
     * The player's settings and info entries take the piano values 34 and 44, not the common
     * settings value 11. Help, about, quit and uninstall take the common values 13, 18, 22 and 21.
     */
    public static final int MENU_SETTINGS = SETTINGS;
    public static final int MENU_INFO = FILE_PROPERTIES;
    public static final int MENU_ABOUT = license;
    public static final int MENU_QUIT = exit;
    public static final int MENU_UNINSTALL = uninstall;
    public static final int MENU_SHOW_TRACKS = TRACKS;
    public static final int MENU_ADD_FAVORITE = ADD_FAVORITE;
    /**
     * MENU_OPEN_SETTINGS and MENU_OPEN_INFO repeat MENU_SETTINGS and MENU_INFO, 34 and 44, so they
     * select the same items.
     */
    public static final int MENU_OPEN_SETTINGS = SETTINGS;
    public static final int MENU_OPEN_INFO = FILE_PROPERTIES;
    /**
     * From here the values rise by one each, except MENU_OPEN_HELP, which takes help's 13 in place
     * of 61.
     */
    public static final int MENU_TOGGLE_PLAYBACK = 51;
    public static final int MENU_STOP_PLAYBACK = 52;
    public static final int MENU_RESTART_PLAYBACK = 53;
    public static final int MENU_SONG_FINISHED = 54;
    public static final int MENU_START_END_BUTTONS = 55;
    public static final int MENU_OPEN_LICENSE = 56;
    public static final int MENU_TOGGLE_LOOP = 57;
    public static final int MENU_SKIPPED_ONE = 58;
    public static final int MENU_SKIPPED_TWO = 59;
    public static final int MENU_ON_PLAYER_PAUSED = 60;
    public static final int MENU_OPEN_HELP = help;
    public static final int MENU_NOOP_ONE = 62;
    public static final int MENU_NOOP_TWO = 63;
    public static final int MENU_NOOP_THREE = 64;
    public static final int MENU_NOOP_FOUR = 65;
    /**
     * MENU_OPEN_ABOUT is 66, a different item from MENU_ABOUT, which takes license's value 18.
     */
    public static final int MENU_OPEN_ABOUT = 66;
    public static final int MENU_NOOP_FIVE = 67;
    public static final int MENU_OPEN_FILE_BROWSER = 68;

    // File context menu
    public static final int OPEN = 71;
    public static final int ADD_TO_FAVORITES = 72;
    public static final int DELETE_FILE = 73;
    public static final int PROPERTIES = 74;
    /**
     * MENU_OPEN is OPEN, 71, so it selects the file menu's open item, whose id is 70.
     */
    public static final int MENU_OPEN = OPEN;
}
