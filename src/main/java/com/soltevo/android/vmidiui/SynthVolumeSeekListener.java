/*
 * Seek bar listener that turns progress into a synth volume fraction for the activity's player, on
 * every progress change and once more from the final progress when the drag ends.
 */
package com.soltevo.android.vmidiui;

import android.widget.SeekBar;

public final class SynthVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PianoBaseActivity activity;

    public SynthVolumeSeekListener(PianoBaseActivity vmidi) {
        this.activity = vmidi;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is divided by 100.0 before the float cast, so progress 75 becomes 0.75 with no
        // integer truncation.
        activity.playerView.setSynthVolume((float) (progress / 100.0));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.playerView.setSynthVolume((float) (seekBar.getProgress() / 100.0));

    }



}
