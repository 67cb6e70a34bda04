/*
 * Shows a hint dialog only while the hints setting is on. The tip is chosen by a static flag in
 * SongLibrary: the first call in a process shows tip 0, and every later call shows tip 1.
 */
package com.soltevo.android.vmidiui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;

import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.pianoinstructor.SongLibrary;

/**
 * The hints dialog: a tip with its picture, while the hints setting is on. The first call shows
 * the first tip, later calls the second.
 */
public final class Hints {

    public static void show(Activity activity) {
        if (!PreferenceHelper.isShowHints(activity)) return;
        int tip = SongLibrary.helpShown ? 1 : 0;
        // The flag is set before the dialog shows. It is static, so it lasts for the whole process
        // and is shared by every activity.
        SongLibrary.helpShown = true;
        ImageView picture = new ImageView(activity);
        picture.setImageResource(SongLibrary.HELP_TIP_IDS[tip]);
        new AlertDialog.Builder(activity).setTitle("Hint").setMessage(SongLibrary.HELP_TIPS[tip])
                .setView(picture).setPositiveButton("OK", null).show();
    }
}
