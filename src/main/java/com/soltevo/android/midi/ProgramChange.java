/*
 * Records a channel's program change with its track and delta time; parseTrack keeps only the
 * first one for each channel.
 */
package com.soltevo.android.midi;

public final class ProgramChange {
    int channel;
    int program;
    long delta;
    int track;

    ProgramChange(int track, int channel, int program, long delta) {
        this.channel = channel;
        this.program = program;
        this.delta = delta;
        this.track = track;

    }
}
