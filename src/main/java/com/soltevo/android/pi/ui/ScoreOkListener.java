/*
 * OK handler for the score summary. Its onClick does nothing, so pressing OK only closes the
 * dialog.
 */
package com.soltevo.android.pi.ui;

import android.content.DialogInterface;

final class ScoreOkListener implements DialogInterface.OnClickListener {
    final PianoActivity activity;

    ScoreOkListener(PianoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
