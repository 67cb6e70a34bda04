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

    /** Index of the track that lasts longest. */
    public int longestTrack;

    /** Total ticks for file. */
    public long totalTicks;

    /** First program change of each channel. */
    final LinkedHashMap<Integer, ProgramChange> programChanges;

    /**
     * Construct sequence.
     *
     * @param tracks All tracks
     * @param trackCount Track count
     * @param longestTrack Index of the longest track
     * @param totalTicks Total ticks
     */
    public MidiSequence(Track[] tracks, int trackCount, int longestTrack, long totalTicks,
                        LinkedHashMap<Integer, ProgramChange> programChanges) {

        // The arrays and the map are stored by reference, not copied.
        this.tracks = tracks;
        this.trackCount = trackCount;
        this.longestTrack = longestTrack;
        this.totalTicks = totalTicks;
        this.programChanges = programChanges;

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
