/*
 * Handles a pick in the chord dialog. It clears the file path and sets the title base from the
 * root and chord name. It records MODE_CHORD and chordIndex, rebuilds the player and layout, then
 * closes the dialog.
 */
package com.soltevo.android.pi.ui;

import android.content.DialogInterface;

final class ChordSelectListener implements DialogInterface.OnClickListener {
    final PianoActivity activity;

    ChordSelectListener(PianoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.currentFilename = null;
        activity.baseFilename = activity.selectedRootName + " " + activity.chordNames.get(which);
        activity.loadMode = activity.MODE_CHORD;
        activity.chordIndex = which;
        activity.createPlayer();
        activity.setupLayout();
        dialog.cancel();
    }
}
