/*
 * Dialog button listener that only dismisses its dialog and swallows any exception from the
 * dismissal.
 */
package com.soltevo.android.utils;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener() {

    }

    public void onClick(DialogInterface dialog,
                        int button) {
        try {
            dialog.dismiss();
        }catch(Exception e) {

        }
    }
};
