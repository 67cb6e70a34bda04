/*
 * Gathers the app's resource ids into nested holder classes by resource kind, so other code can
 * reach strings, drawables, view ids, layouts and raw files through one class. Each nested class
 * copies its values from R when it is first loaded. Every field is a plain mutable static int, so
 * a value can be reassigned at run time. For the same reason none of them can serve as a switch
 * case label or an annotation value, which need compile-time constants. No methods are declared,
 * and the classes only hold the ids.
 */
package com.soltevo.android.utils;

/**
 * Resource ids by kind, each field the R field of the same name. The fields are not final, as
 * library R fields are not constants.
 */
public final class AppResources {

    /**
     * String ids, listed together whatever screen uses them. Each name keeps the R spelling
     * exactly, mixed case and underscores included, so a new entry must copy its R.string name as
     * is. A name with no matching R.string field stops the build.
     */
    public static final class StringResources {
        public static int Ads = R.string.Ads;
        public static int DirectoryNotExists = R.string.DirectoryNotExists;
        public static int Language = R.string.Language;
        public static int New = R.string.New;
        public static int OpenSourceLicenses = R.string.OpenSourceLicenses;
        public static int OtherApps = R.string.OtherApps;
        public static int PleaseWaitRestartingApp = R.string.PleaseWaitRestartingApp;
        public static int accessDenied = R.string.accessDenied;
        public static int all = R.string.all;
        public static int allText = R.string.allText;
        public static int archive_filter = R.string.archive_filter;
        public static int audio_filter = R.string.audio_filter;
        public static int cancel = R.string.cancel;
        public static int cannotListDirectory = R.string.cannotListDirectory;
        public static int check_out_this_android_app = R.string.check_out_this_android_app;
        public static int chooseEmailClient = R.string.chooseEmailClient;
        public static int directorySetTo = R.string.directorySetTo;
        public static int documents_filter = R.string.documents_filter;
        public static int endUserLicenseAgreementFor = R.string.endUserLicenseAgreementFor;
        public static int error = R.string.error;
        public static int executable_filter = R.string.executable_filter;
        public static int exit = R.string.exit;
        public static int fileManager = R.string.fileManager;
        public static int fileOrDirDoesNotExistFile = R.string.fileOrDirDoesNotExistFile;
        public static int file_provider_authority = R.string.file_provider_authority;
        public static int help = R.string.help;
        public static int iaccept = R.string.iaccept;
        public static int idonotaccept = R.string.idonotaccept;
        public static int license = R.string.license;
        public static int noApplicationFound = R.string.noApplicationFound;
        public static int noFilesFound = R.string.noFilesFound;
        public static int noSelectionsMade = R.string.noSelectionsMade;
        public static int nothanks = R.string.nothanks;
        public static int ok = R.string.ok;
        public static int open = R.string.open;
        public static int openWithPeriods = R.string.openWithPeriods;
        public static int others_filter = R.string.others_filter;
        public static int pictures_filter = R.string.pictures_filter;
        public static int plainTextTxt = R.string.plainTextTxt;
        public static int privacyPolicy = R.string.privacyPolicy;
        public static int rate_this_app = R.string.rate_this_app;
        public static int remove = R.string.remove;
        public static int scripts_filter = R.string.scripts_filter;
        public static int selectDir = R.string.selectDir;
        public static int selectedFile = R.string.selectedFile;
        public static int selectedFiles = R.string.selectedFiles;
        public static int settings = R.string.settings;
        public static int share = R.string.share;
        public static int termsOfLicense = R.string.termsOfLicense;
        public static int thisSoftwareComesWithAlicense = R.string.thisSoftwareComesWithAlicense;
        public static int torrents_filter = R.string.torrents_filter;
        public static int uninstall = R.string.uninstall;
        public static int upgrade = R.string.upgrade;
        public static int video_filter = R.string.video_filter;
    }

    /**
     * Drawable ids for rows and menu icons. The piano drawables are also read from R.drawable but
     * are kept apart in PianoResources.
     */
    public static final class DrawableResources {
        public static int blank_file = R.drawable.blank_file;
        public static int folder_plain = R.drawable.folder_plain;
        public static int ic_menu_copy_holo_light = R.drawable.ic_menu_copy_holo_light;
        public static int ic_menu_friendslist = R.drawable.ic_menu_friendslist;
        public static int language = R.drawable.language;
        public static int phone = R.drawable.phone;
    }

    /**
     * View ids read from R.id. selectDir here and StringResources.selectDir share a name but come
     * from different R classes, so the two values are unrelated and must not be swapped.
     */
    public static final class IdResources {
        public static int FILE_CHECK = R.id.FILE_CHECK;
        public static int FILE_DATE = R.id.FILE_DATE;
        public static int FILE_EXTRA = R.id.FILE_EXTRA;
        public static int FILE_HEADING = R.id.FILE_HEADING;
        public static int FILE_NAME = R.id.FILE_NAME;
        public static int FILE_PATH = R.id.FILE_PATH;
        public static int FILE_SIZE = R.id.FILE_SIZE;
        public static int FILE_TYPE = R.id.FILE_TYPE;
        public static int createDir = R.id.createDir;
        public static int currDir = R.id.currDir;
        public static int defaultDir = R.id.defaultDir;
        public static int dirList = R.id.dirList;
        public static int selectDir = R.id.selectDir;
        public static int selectSelections = R.id.selectSelections;
    }

    /**
     * Layout ids for inflation; only these two layouts are reachable through this class.
     */
    public static final class LayoutResources {
        public static int directory_list = R.layout.directory_list;
        public static int file_row_multsel = R.layout.file_row_multsel;
    }

    /**
     * Raw resource ids. eula and privacy_policy each come as a base file plus one file per suffix
     * _es, _fr, _it and _pt. Adding a suffix therefore means adding both raw files and a field for
     * each here.
     */
    public static final class RawResources {
        public static int eula = R.raw.eula;
        public static int eula_es = R.raw.eula_es;
        public static int eula_fr = R.raw.eula_fr;
        public static int eula_it = R.raw.eula_it;
        public static int eula_pt = R.raw.eula_pt;
        public static int mimetypes = R.raw.mimetypes;
        public static int privacy_policy = R.raw.privacy_policy;
        public static int privacy_policy_es = R.raw.privacy_policy_es;
        public static int privacy_policy_fr = R.raw.privacy_policy_fr;
        public static int privacy_policy_it = R.raw.privacy_policy_it;
        public static int privacy_policy_pt = R.raw.privacy_policy_pt;
        public static int scales_modal_intervals = R.raw.scales_modal_intervals;
    }

    /**
     * Piano drawables, taken from R.drawable just as in DrawableResources: the piano7 picture plus
     * the black_key_pressed and white_key_pressed images. Each field keeps its drawable name as it
     * stands.
     */
    public static final class PianoResources {
        public static int piano7 = R.drawable.piano7;
        public static int black_key_pressed_r1 = R.drawable.black_key_pressed_r1;
        public static int black_key_pressed_b3 = R.drawable.black_key_pressed_b3;
        public static int black_key_pressed_b6 = R.drawable.black_key_pressed_b6;
        public static int black_key_pressed_b8 = R.drawable.black_key_pressed_b8;
        public static int black_key_pressed_b10 = R.drawable.black_key_pressed_b10;
        public static int white_key_pressed_b0s = R.drawable.white_key_pressed_b0s;
        public static int white_key_pressed_b2s = R.drawable.white_key_pressed_b2s;
        public static int white_key_pressed_b4s = R.drawable.white_key_pressed_b4s;
        public static int white_key_pressed_b5s = R.drawable.white_key_pressed_b5s;
        public static int white_key_pressed_b7s = R.drawable.white_key_pressed_b7s;
        public static int white_key_pressed_b9s = R.drawable.white_key_pressed_b9s;
        public static int white_key_pressed_b11s = R.drawable.white_key_pressed_b11s;
        public static int white_key_pressed_b0fs = R.drawable.white_key_pressed_b0fs;
    }
}
