package com.soltevo.android.midi;

import java.util.LinkedHashMap;

public final class NoteState {
    int key, velocity, pitch, channel;
    boolean sustained;

    NoteState(int pitch, int velocity, int key, boolean sustained, int channel) {
        this.key = key;
        this.velocity = velocity;
        this.pitch = pitch;
        this.sustained = sustained;
        this.channel = channel;
    }

    /**
     * Deep copy in source order. Entries are keyed by each note's key field rather than the source
     * map key, so of two notes with the same key only the later is kept.
     */
    public static LinkedHashMap<Integer, NoteState> copyNotes(LinkedHashMap<Integer, NoteState> appNotes) {
        LinkedHashMap<Integer, NoteState> notes = new LinkedHashMap<>();
        for (int k : appNotes.keySet()) {
            NoteState n = appNotes.get(k);
            notes.put(n.key,
                    new NoteState(n.pitch, n.velocity,
                            n.key, n.sustained, n.channel));
        }
        return notes;
    }
}
