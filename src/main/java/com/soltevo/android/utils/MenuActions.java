/*
 * Static actions behind the options menu: open the main, help or store page, share the app link,
 * exit the process, and pick a language. The language dialog reads its data on a background
 * thread, then builds and shows the dialog on the main looper. The chosen locale is applied on
 * another background thread.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.soltevo.android.constants.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class MenuActions {

    public static final String TAG = "t";

    public static void openMainUrl(Activity activity) {
        Uri uri = Uri.parse(AppConfig.mainUrl);
        // Starts the VIEW intent directly, with no chooser.
        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    public static void openHelp(Activity activity) {
        FileUtils.openUrl(activity, AppConfig.helpUrl);
    }

    public static void rateApp(Activity activity) {
        FileUtils.openUrl(activity, FileUtils.getStoreUrl(activity));
    }

    public static void exitApp(Activity activity) {
        // finish and the notification cancel run before System.exit(0), since nothing after the
        // exit call runs.
        activity.finish();
        Notifications.cancelAllNotifications(activity);
        System.exit(0);
    }

    public static void shareApp(Activity activity) {
        // The text is the app name, a colon, a newline, the share link and a final newline; the
        // string resource is passed as the second argument.
        FileUtils.shareText(activity, AppConfig.appName + ":\n" + FileUtils.getShareLink(activity) + "\n",
                activity.getString(AppResources.StringResources.check_out_this_android_app));
    }

    public static void showLanguageDialog(final Activity activity) {
        new Thread(new Runnable() {
            public final void run() {
                ArrayList<?> list = UiUtils.getLanguageNames();
                final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
                // Only the first two characters are compared, so a stored "fr_FR" gives "fr" and
                // index 2. The stored locale must have at least two characters, and any code not
                // listed keeps index 0.
                String lang = UiUtils.getStoredLocale(activity).substring(0, 2);
                // index of the current language in the choice list
                int selected = 0;
                if (lang.equals("en"))
                    selected = 0;
                if (lang.equals("es"))
                    selected = 1;
                if (lang.equals("fr"))
                    selected = 2;
                if (lang.equals("it"))
                    selected = 3;
                if (lang.equals("pt"))
                    selected = 4;
                final int checkedIndex = selected;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public final void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(AppResources.StringResources.Language));
                        builder.setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, final int which) {
                                new Thread(new Runnable() {
                                    public final void run() {
                                        String code = UiUtils.getLanguageCode(which);
                                        // The locale is set only when the picked code differs from
                                        // the stored one; the dialog is cancelled at once without
                                        // waiting for that.
                                        if (!code.equals(UiUtils.getStoredLocale(activity).substring(0, 2))) {
                                            UiUtils.setLocale(activity, new Locale(code), true);
                                        }
                                    }
                                }).start();
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        // The background work may end after the activity closes, so the dialog is
                        // not shown on a finishing activity.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
        }).start();
    }

    public static void releaseResources() {
    }
}
