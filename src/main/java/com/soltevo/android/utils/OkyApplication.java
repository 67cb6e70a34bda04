/*
 * Applies the stored locale when the process starts and again on every configuration change, so a
 * system change does not replace the chosen language. restart relaunches the app in a new task so
 * that a new language takes effect.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import java.util.Locale;

/**
 * The app's Application: applies the stored language at start and on configuration changes, and
 * restarts the app after a language change.
 */
public class OkyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The stored value is split at the underscore into language and an optional country:
        // "pt_BR" gives Locale("pt", "BR"), and "fr" gives Locale("fr", "").
        String[] stored = UiUtils.getStoredLocale(this).split("_");
        UiUtils.setLocale(this, new Locale(stored[0], stored.length > 1 ? stored[1] : ""), false);
        UiUtils.applyLocale(this, getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.applyLocale(this, newConfig);
    }

    /** Hook for an activity that starts with unsaved state; nothing to do here. */
    public static void attach(Activity activity) {
    }

    /** Hook for a crash handler; the platform's default handler is kept. */
    public static void installCrashHandler(Activity activity) {
    }

    /** Starts the launcher activity in a new task and ends this process. */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The process is killed right after the launch request, so the new task runs in a fresh
        // process and all static state is rebuilt.
        Process.killProcess(Process.myPid());
    }
}
