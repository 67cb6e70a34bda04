package com.soltevo.android.midi;

import java.util.LinkedHashMap;

public final class NoteState {
    int offset, velocity, channel, track;
    boolean runningStatus;

    NoteState(int channel, int velocity, int offset, boolean runningStatus, int track) {
        this.offset = offset;
        this.velocity = velocity;
        this.channel = channel;
        this.runningStatus = runningStatus;
        this.track = track;
    }

    /**
     * Deep copy in source order. Entries are keyed by each note's offset field rather than the
     * source map key, so of two notes with the same offset only the later is kept.
     */
    public static LinkedHashMap<Integer, NoteState> copyNotes(LinkedHashMap<Integer, NoteState> appNotes) {
        LinkedHashMap<Integer, NoteState> notes = new LinkedHashMap<>();
        for (int k : appNotes.keySet()) {
            NoteState n = appNotes.get(k);
            notes.put(n.offset,
                    new NoteState(n.channel, n.velocity,
                            n.offset, n.runningStatus, n.track));
        }
        return notes;
    }
}
