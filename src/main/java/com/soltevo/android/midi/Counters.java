package com.soltevo.android.midi;

/**
 * Static and package-private, so one pair of counters is shared by the whole package.
 */
public final class Counters {
    static int counterA = 0;

    static int counterB = 0;
}
