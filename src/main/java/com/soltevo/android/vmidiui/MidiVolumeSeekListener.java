/*
 * Seek bar listener that forwards every progress value unchanged to the player's MIDI file volume,
 * whether or not the user moved the bar; touch start and touch stop do nothing.
 */
package com.soltevo.android.vmidiui;

import android.widget.SeekBar;

public final class MidiVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PianoBaseActivity activity;

    public MidiVolumeSeekListener(PianoBaseActivity vmidi) {
        this.activity = vmidi;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.playerView.setMidiFileVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
