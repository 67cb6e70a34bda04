package com.soltevo.android.midi;

import java.util.LinkedHashMap;

/**
 * <h1>MidiSequence.java - Musical structure container</h1>
 * <p>
 * Holds the tracks and timing data of a MIDI file.
 * </p>
 */
public class MidiSequence {

    public static final String TAG = "com.soltevo.android.c.d";

    /** Tracks */
    public  Track[] tracks;

    /** Track count. */
    int trackCount;

    /** Ticks per beat. */
    public int ticksPerBeat;

    /** Total ticks for file. */
    public long totalTicks;

    /** Program changes by position. */
    final LinkedHashMap<Integer, ProgramChange> tempoMap;

    /**
     * Construct sequence.
     *
     * @param tracks All tracks
     * @param trackCount Track count
     * @param ticksPerBeat Tick resolution
     * @param totalTicks Total ticks
     */
    public MidiSequence(Track[] tracks, int trackCount, int ticksPerBeat, long totalTicks,
                        LinkedHashMap<Integer, ProgramChange> tempoMap) {

        // The arrays and the map are stored by reference, not copied.
        this.tracks = tracks;
        this.trackCount = trackCount;
        this.ticksPerBeat = ticksPerBeat;
        this.totalTicks = totalTicks;
        this.tempoMap = tempoMap;

        // Prepare each track with the total tick count
        for (int i = 0; i < trackCount; i++) {
            // Only the first trackCount entries are prepared. tracks must hold at least that many
            // non-null tracks, or this throws.
            tracks[i].computeNoteKeys(totalTicks);
            tracks[i].touchKeys();
        }

        StringBuilder summary = new StringBuilder();
        summary.append("Tracks: ").append(trackCount);
        summary.append(", Total Ticks: ").append(totalTicks);
    }
}
