package com.soltevo.android.midi;

/**
 * Holds a named set of musical intervals for chord or scale
 * pattern matching.
 */
public final class IntervalSet {

    /** Name of the interval set. */
    private String name;

    /** Values defining the interval pattern. */
    public int[] intervals;

    /**
     * Construct a new IntervalSet.
     *
     * @param name name of the interval set
     * @param intervals values defining the pattern
     */
    public IntervalSet(String name, int[] intervals) {
        // The array is kept as passed, not copied, so later changes by the caller show here.
        this.intervals = intervals;
        this.name = name;
    }
}
