/*
 * Shows a confirmation dialog that offers to load a song. The song name becomes the dialog body,
 * "Load Song" runs the caller's listener, and "Cancel" runs a listener that does nothing, so the
 * dialog simply closes.
 */
package com.soltevo.android.vmidiui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spannable;
import android.widget.TextView;

import com.soltevo.android.utils.UiUtils;

public final class DialogUtils {

    public static void showLoadSongDialog(final Activity activity,
                                          final String songName,
                                          final String title,
                                          final DialogInterface.OnClickListener positiveListener) {
        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        final TextView textView = new TextView(activity);
        // The SPANNABLE buffer type makes getText() return a Spannable, which the cast on the
        // dialog call depends on.
        textView.setText(songName, TextView.BufferType.SPANNABLE);


        UiUtils.showConfirmDialog(title, (Spannable) textView.getText(), activity, "Load Song", positiveListener, "Cancel", negativeListener);
    }


}
