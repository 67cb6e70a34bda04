package com.soltevo.android.midi;

/**
 * Static and package-private, so one pair of counters is shared by the whole package: the track
 * and the event offset that the parser reached, for the error report.
 */
public final class Counters {
    static int trackIndex = 0;

    static int eventOffset = 0;
}
