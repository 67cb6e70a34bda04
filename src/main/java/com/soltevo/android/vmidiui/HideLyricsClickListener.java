/*
 * Click listener that closes the activity's instrument list overlay through hideInstrumentList,
 * which also marks the main screen as current.
 */
package com.soltevo.android.vmidiui;

import android.view.View;

public final class HideLyricsClickListener implements View.OnClickListener {
    final PianoBaseActivity activity;

    public HideLyricsClickListener(PianoBaseActivity vmidi) {
        this.activity = vmidi;
    }
    @Override
    public void onClick(View view) {
        activity.hideInstrumentList();

    }




}
