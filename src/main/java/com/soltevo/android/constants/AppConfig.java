/*
 * Keeps the app's settings, content texts, ad options and runtime state as public static fields
 * that other code reads and assigns directly, grouped by topic, with most defaults set when the
 * class loads. storagePath is read from Environment when the class initializes, so it reflects
 * external storage at that moment. The only logic builds the EULA text: loadEula calls
 * getEulaHeader for a header line, joins it with the text FileUtils2.getEulaText reads, and stores
 * the result in eulaText, or the placeholder when reading throws IOException.
 */
package com.soltevo.android.constants;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.google.android.gms.ads.AdSize;
import com.soltevo.android.utils.AppResources;
import com.soltevo.android.utils.FileUtils2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Final and made only of static members, so it is used through the class name rather than through
 * instances.
 */
public final class AppConfig {

    // =========================
    // BASIC APP INFO
    // =========================
    public static String appName = "";
    /**
     * Unlike neighbours that start as empty strings, appTitle, appVersion, packageName and
     * eulaAppName have no initializer and stay null until assigned, so code that concatenates them
     * or calls methods on them must allow for null.
     */
    public static String appTitle;
    public static String appSubtitle = "";
    public static String appSlogan = "";
    public static String appVersion;
    public static String packageName;
    public static String eulaAppName;     // used in EULA header

    // =========================
    // AD CONFIG
    // =========================
    public static boolean adsEnabled;
    public static boolean adsVisible;
    public static String adUnitId;

    // =========================
    // RATE APP
    // =========================
    public static boolean showRateDialog;
    public static int retryCount = 0;
    /**
     * Null until set, while rateAppUrl and rateAppMessage start with values.
     */
    public static String rateAppTitle;
    public static String rateAppUrl = "";
    public static String rateAppMessage = "<RATE_APP_TEMPLATE>";

    // =========================
    // SHARE / SOCIAL
    // =========================
    public static String shareText = "";
    public static String supportEmail = "";
    public static String supportUrl = "";
    public static String websiteUrl = "";
    public static String facebookUrl = "";
    public static String twitterUrl = "";
    public static String googlePlusUrl = "";
    public static String shareSubject = "";
    public static String shareUrl = "";
    public static String feedbackUrl = "";
    public static String bugReportUrl = "";

    // =========================
    // FEATURE FLAGS
    // =========================
    public static boolean darkTheme;
    /**
     * The flags in this group, like every boolean here without an initializer, start false by
     * Java's default.
     */
    public static boolean showOpenSourceLicenses;
    public static boolean vibrateOnEvent;
    public static boolean soundEnabled;
    public static boolean autoUpdate;
    public static boolean analyticsEnabled;
    public static boolean firstLaunch;
    public static boolean showUpgrade;
    public static boolean crashReportsEnabled;
    public static boolean highlightEnabled;
    public static boolean debugMode;
    /** When set, work found on the main thread ends the process. */
    public static boolean showPrivacy;

    // =========================
    // CONTENT TEXT
    // =========================
    public static String eulaText = "EULA NOT FOUND";
    public static String policyText;
    public static String changelogText = "";
    public static String helpText = "";
    public static String aboutText = "";
    public static String creditsText = "";

    // =========================
    // URLS
    // =========================
    public static String privacyUrl = "";
    public static String termsUrl = "";
    public static String mainUrl = "http://studio.example/upgrade";
    public static String helpUrl = "http://studio.example/help";

    // =========================
    // UI / RESOURCES
    // =========================
    public static int eulaTitleRes = AppResources.RawResources.eula;
    /**
     * Holds an id from AppResources.RawResources, as eulaTitleRes does, so it names a raw
     * resource, not a string resource.
     */
    public static int privacyTitleRes = AppResources.RawResources.privacy_policy;

    // =========================
    // ADMOB
    // =========================
    public static boolean showBanner;
    public static boolean showInterstitial;
    /**
     * AdSize.BANNER is the standard banner size constant from Google Mobile Ads.
     */
    public static AdSize adSize = AdSize.BANNER;
    public static boolean adsLoaded;
    public static boolean interstitialLoaded;
    public static int adHeight = -2;
    public static int maxAdRetries = 4;

    // =========================
    // STATE
    // =========================
    public static boolean eulaAccepted;
    /**
     * launchCount, ratingCount and eulaAccepted are plain in-memory values: they return to their
     * initial values whenever the class is loaded again, and nothing in this class saves or
     * restores them.
     */
    public static int launchCount = 0;
    public static int ratingCount = 0;

    // =========================
    // CONTACT INFO
    // =========================
    public static String contactName = "";
    public static String contactEmail = "";
    public static String contactPhone = "";
    public static String storeUrl = "";
    public static String developerUrl = "";
    public static String studioName = "EXAMPLE STUDIO";
    public static String studioUrl = "http://studio.example";

    // =========================
    // LICENSES
    // =========================
    public static boolean showRateAndShare = true;
    public static ArrayList<String> licenseNames = new ArrayList<>();
    public static ArrayList<String> licenseUrls = new ArrayList<>();

    public static String licensesHtml = "OTHER LICENSES NOT FOUND";
    /**
     * Starts with the same placeholder as licensesHtml, and both keep it until assigned.
     */
    public static String licensesText = "OTHER LICENSES NOT FOUND";

    // =========================
    // PLAYER / SYSTEM INFO
    // =========================
    public static String language = "";
    public static String country = "";
    public static String timezone = "";
    public static String versionName = "";
    public static String buildNumber = "";
    public static String deviceId = "";
    public static String installId = "";

    // =========================
    // USER TYPE
    // =========================
    public static boolean isPremium = false;
    public static boolean isRegistered = false;
    public static boolean isTrial = false;

    // =========================
    // FILESYSTEM / STORAGE
    // =========================
    public static String storagePath =
            android.os.Environment.getExternalStorageDirectory().getPath();

    // =========================
    // PLAYBACK STATE
    // =========================
    public static int selectedIndex = -1;
    public static boolean isPlaying = false;
    public static boolean isEnabled = true;
    public static boolean showLanguageMenu = false;

    // =========================
    // CACHE
    // =========================
    public static long onDeviceMaxCacheSize = 4 * 1024 * 1024;
    public static boolean isDirty = false;

    // =========================
    // UI STATE
    // =========================
    public static boolean isVisible = true;
    public static boolean askStoragePermissions = false;
    public static boolean isLocked = false;
    public static boolean isAnimated = true;

    // =========================
    // THEME/STYLE
    // =========================
    public static int actionBarColor = Color.DKGRAY;
    public static int volume = 50;

    // =========================
    // BUFFER
    // =========================
    public static int bufferSize = 2 * 1024 * 1024;

    // =========================
    // BUILD EULA HEADER
    // =========================
    public static String getEulaHeader(Context ctx) {
        // Builds the header from the localized endUserLicenseAgreementFor string, a space,
        // eulaAppName upper-cased with the default locale, a period and a newline; with
        // eulaAppName "Tuner" the text ends in " TUNER.\n".
        if (eulaAppName != null) {
        return ctx.getString(AppResources.StringResources.endUserLicenseAgreementFor) + " " + eulaAppName.toUpperCase() + ".\n";
        }
        else {
            // With no app name no header is produced, so loadEula stores the EULA body alone.
            return "";
        }
    }
    /**
     * Until this runs, eulaText holds its initial placeholder unless other code assigns it.
     */
    public static void loadEula(Context ctx) {

        try {
            // The header comes first, so the agreement line precedes the body read by
            // FileUtils2.getEulaText.
            eulaText = AppConfig.getEulaHeader(ctx) + FileUtils2.getEulaText(ctx);
        } catch (IOException e) {
            // The header is dropped as well, and eulaText gets the same placeholder it starts
            // with, so readers cannot tell a failed load from no load.
            eulaText = "EULA NOT FOUND";
        }
    }


}
