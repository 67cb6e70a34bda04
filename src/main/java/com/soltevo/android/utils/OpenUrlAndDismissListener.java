/*
 * Dialog button listener that opens its URL through a view intent and then dismisses the dialog;
 * if starting the activity throws, a long toast at the top says no application was found.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlAndDismissListener implements DialogInterface.OnClickListener {
    final String url;
    final Activity activity;
    public OpenUrlAndDismissListener(String url,Activity activity) {
        this.url = url;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog,
                        int button) {

        Uri uri = Uri.parse(url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(Exception e) {
            UiUtils.showLongTopToast(activity, activity.getString(AppResources.StringResources.noApplicationFound));
        }
        // Runs after the launch attempt whether it succeeded or not, so the dialog is dismissed in
        // both cases.
        try {
            dialog.dismiss();
        }catch(Exception e) {

        }
    }
};
