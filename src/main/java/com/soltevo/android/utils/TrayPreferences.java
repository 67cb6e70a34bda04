/*
 * Reads and writes settings through the default SharedPreferences plus an optional Tray storage
 * object that each instance takes from the static factory when constructed. Reads call
 * TrayInitializer.initialize(), ask the Tray storage first when it is present and trayStorage.a()
 * returns true, and fall back to SharedPreferences when that yields null or throws
 * net.grandcentrix.tray.a.b. Writes go through the inner Editor, where SharedPreferences always
 * receives the value and the Tray storage, when present and c() returns true, gets b(key). Values
 * are saved only after apply() or commit().
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.grandcentrix.tray.a_2;

public final class TrayPreferences {

    // supplies the Tray storage used by new instances
    public static TrayHolder factory;

    /**
     * default {@link SharedPreferences} which gets wrapped to make sure all
     * changes and reads also get mirrored to Tray
     */
    private final SharedPreferences prefs;

    a_2 trayStorage = null;

    /**
     * factory is read only here, so an instance built while it is null never uses Tray storage,
     * even if factory is set later.
     */
    public TrayPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (factory!=null) trayStorage =  factory.getTray();
    }

    public final String getString(String key, String defValue) {

        TrayInitializer.initialize();

        String value = null;
        if (trayStorage!=null && trayStorage.a()) {
            try {
                value = trayStorage.a(key);
            } catch (net.grandcentrix.tray.a.b e) {
            }
        }

        if (value == null) {
            value = prefs.getString(key, defValue);
        }

        return value == null ? defValue : value;
    }

    public final Boolean getBoolean(String key, Boolean defValue) {

        TrayInitializer.initialize();

        Boolean value = null;
        if (trayStorage!=null && trayStorage.a()) {
            try {
                // Boolean.parseBoolean never returns null (null or any string other than "true"
                // gives false), so once this line runs without throwing, the SharedPreferences
                // fallback and defValue are skipped.
                value = Boolean.parseBoolean(trayStorage.a(key));
            } catch (net.grandcentrix.tray.a.b e) {

            }
        }

        if (value == null) {
            // Reached only when Tray storage is absent, a() returned false or the read threw;
            // defValue is unboxed here, so it must not be null.
            value = prefs.getBoolean(key, defValue);
        }

        return value == null ? defValue : value;
    }


    /**
     * Don't use {@link SharedPreferences#edit()} but only
     * {@link TrayPreferences#edit()} so the changed settings in
     * {@link TrayPreferences} get written to Tray.
     */
    public final Editor edit() {
        SharedPreferences.Editor editor = prefs.edit();
        return new Editor(editor, trayStorage);
    }


    @SuppressWarnings("unused")
    public final class Editor {

        private final SharedPreferences.Editor editor;
        private a_2 trayStorage;

        public Editor(SharedPreferences.Editor prefsEditor, a_2 storage) {
            this.editor = prefsEditor;
            if (storage!=null) trayStorage = storage;
        }

        public final void putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            if (trayStorage!=null) {
                TrayInitializer.initialize();
                net.grandcentrix.tray.a.d storage = trayStorage;
                if (storage.c()) {
                    // message of the stripped Tray log call
                    new StringBuilder("put '").append(key).append("=").append(value).append("' into ").append(storage);
                    net.grandcentrix.tray.a.g.a();
                    Boolean.valueOf(value);
                    storage.b(key);
                }
            }
        }


        public final void apply() {
            // apply() queues the SharedPreferences write and returns without waiting for it.
            editor.apply();
        }


        public final void commit() {
            // commit() writes synchronously on the calling thread.
            editor.commit();
        }


        public final void putString(String key, String value) {
            editor.putString(key, value);
            if (trayStorage!=null) {
                TrayInitializer.initialize();
                net.grandcentrix.tray.a.d storage = trayStorage;
                if (storage.c()) {
                    // message of the stripped Tray log call
                    new StringBuilder("put '").append(key).append("=\"").append(value).append("\"' into ").append(storage);
                    net.grandcentrix.tray.a.g.a();
                    storage.b(key);
                }
            }
        }
    }
}
