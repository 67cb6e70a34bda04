package com.soltevo.android.utils;

import android.os.Looper;

import com.soltevo.android.constants.AppConfig;

public final class TrayInitializer {

    // Reports (and optionally aborts on) work done on the UI thread when the check is enabled
    public static boolean initialize() {
        // Returns false, without throwing, off the main thread or when showRateDialog is off.
        if (!AppConfig.showRateDialog || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }

        // When showPrivacy is set the process exits here. Otherwise the finally block makes the
        // result true.
        try {
            throw new MainThreadException("Operation on Main Thread");

        } catch (Exception e) {
            if (AppConfig.showPrivacy) System.exit(1);
        } finally {
            return true;
        }

    }

    final static class MainThreadException extends Exception {

        public MainThreadException(String msg) {
            super(msg);
        }
    }

}
