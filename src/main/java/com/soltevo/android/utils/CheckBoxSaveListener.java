/*
 * Persists a checkbox's state on each click by writing its current checked value as a boolean
 * under the given key in the history store, through a TrayPreferences editor that applies it.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxSaveListener implements View.OnClickListener {
    final CheckBox checkbox;
    final String key;
    final Activity activity;
    public CheckBoxSaveListener(Activity activity,String key,CheckBox checkbox) {
        this.activity = activity;
        this.key = key;
        this.checkbox = checkbox;
    }

    @Override
    public void onClick(View v)
    {
        TrayPreferences store = StoreProvider.getHistoryStore(activity);
        TrayPreferences.Editor editor = store.edit();
        editor.putBoolean(key, checkbox.isChecked());
        editor.apply();
    }
};
