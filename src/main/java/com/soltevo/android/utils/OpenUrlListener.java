/*
 * Dialog button listener that parses its URL and starts a view intent for it, leaving the dialog
 * itself to the default button handling.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlListener implements DialogInterface.OnClickListener {
    final String url;
    final Activity activity;
    public OpenUrlListener(String url,Activity activity) {
        this.url = url;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog,
                        int button) {

        Uri uri = Uri.parse(url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

    }
};
