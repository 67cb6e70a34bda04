package com.soltevo.android.pi.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PianoActivityTest {

    @Test
    public void startShowsEula() throws Exception {
        ActivityController<PianoActivity> c = Robolectric.buildActivity(PianoActivity.class).setup();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("DIALOG " + d.getClass() + " showing=" + d.isShowing() + " " + org.robolectric.Shadows.shadowOf(d).getTitle());
        }
        PianoActivity a = c.get();
        System.out.println("player " + a.playerView + " w=" + a.playerView.getWidth() + " seq=" + a.playerView.getMidiSequencer() + " init=" + a.initialized);
    }
}
