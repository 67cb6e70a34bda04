/*
 * Handles the root note choice by storing the note name and its index on the activity. In chord
 * mode it opens a chord dialog listing the chord table names, handled by ChordSelectListener;
 * otherwise it opens the scale dialog. Either way the root dialog is then closed.
 */
package com.soltevo.android.pi.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.soltevo.android.pianoinstructor.PianoConfig;

import java.util.ArrayList;

final class RootNoteListener implements DialogInterface.OnClickListener {
    final PianoActivity activity;
    final CharSequence[] sequences;
    final boolean chordMode;

    RootNoteListener(PianoActivity activity, CharSequence[] sequences, boolean chordMode) {
        this.activity = activity;
        this.sequences = sequences;
        this.chordMode = chordMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.selectedRootName = sequences[which];
        activity.rootNoteIndex = which;

        if(chordMode) {

            // chordNames is replaced on each root pick in the chord table's key order, and the
            // names are printed to standard output. ChordSelectListener and SongLoadTask index
            // this same list with chordIndex.
            activity.chordNames = new ArrayList<String>();
            for (String name : PianoConfig.chordTable.entries
                    .keySet()) {
                System.out.println(name
                        + ":"
                        + PianoConfig.chordTable.entries.get(name));
                activity.chordNames.add(name);
            }
            CharSequence[] labels2 = activity.chordNames.toArray(new CharSequence[activity.chordNames
                    .size()]);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
            builder2.setTitle("Choose a Chord");
            builder2.setSingleChoiceItems(labels2, activity.chordIndex, new ChordSelectListener(activity));
            AlertDialog dialog2 = builder2.create();
            dialog2.show();
        }else{
            activity.showScaleDialog();
        }
        dialog.cancel();
    }
}
