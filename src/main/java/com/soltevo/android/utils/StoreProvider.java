/*
 * Creates each store on first request and then returns that same instance for the life of the
 * process.
 */
package com.soltevo.android.utils;

import android.content.Context;

/**
 * Holds lazily created shared store instances.
 */
public final class StoreProvider {

    private static MimeTypes settingsStore;
    /**
     * Public, so it can also be read or replaced directly without the getter.
     */
    public static TrayPreferences historyStore;

    public static MimeTypes getSettingsStore(Context context) {
        if (settingsStore == null) {
            settingsStore = new MimeTypes(context);
        }
        return settingsStore;
    }

    public static TrayPreferences getHistoryStore(Context context) {
        if (historyStore == null) {
            historyStore = new TrayPreferences(context);
        }
        return historyStore;
    }
}
