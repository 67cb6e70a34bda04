/*
 * Holds the tempo, in microseconds per quarter note, starting at one tick.
 */
package com.soltevo.android.midi;

public final class TempoChange {
    long microsPerBeat, tick;

    TempoChange(long tick, long micros) {
        this.microsPerBeat = micros;
        this.tick = tick;
    }

}
