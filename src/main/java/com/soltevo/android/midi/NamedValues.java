/*
 * Pairs a label with an int array, storing the given array reference as-is.
 */
package com.soltevo.android.midi;

public final class NamedValues {
    public int values[];
    public String label;

    public NamedValues(String label, int[] data) {
        this.values = data;
        this.label = label;
    }
}
