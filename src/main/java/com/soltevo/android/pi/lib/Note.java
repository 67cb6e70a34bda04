/*
 * Places a MIDI note number on a keyboard whose first note is model.rootNote. Both constructors
 * derive the same fields. They take the semitone distance from the root, folded into an octave
 * when negative, and the octave's base note. They look up the white and black key indexes of the
 * note's pitch class in NoteKeyboard, set inKey when the white index is non-negative, and take a
 * name from ChordNamer. Only the first constructor also stores start, end and width.
 */
package com.soltevo.android.pi.lib;

import com.soltevo.android.midi.ChordNamer;
import com.soltevo.android.midi.config.DebugFlags;

public class Note {
    public static final String TAG = "com.soltevo.android.pi.lib.f";

    public int keyOffset;
    public int semitoneOffset;
    public int noteIndex;
    public int note;
    public double startPos;
    public double endPos;
    public double width;
    public int octaveBase;
    public String name;
    public int offsetInOctave;
    public boolean inScale;
    public boolean inKey;
    public boolean played;
    public boolean pressed;
    public boolean highlighted = false;
    public boolean fresh;
    public boolean retriggered;
    public int velocity;


    public Note(int n, double start, NoteKeyboard model, double end, double w ) {
        inScale = played = false;
        octaveBase = -1;
        noteIndex = -1;
        inKey = false;
        keyOffset = -1;
        offsetInOctave = 0;
        note = n;
        startPos = start;
        endPos = end;
        width = w;
        // Worked example with rootNote 60 and note 55: the offset -5 becomes 12 - 5 = 7,
        // octaveBase is 48, offsetInOctave is 12, and (12 + 7) % 12 gives 7, which is 55 mod 12.
        semitoneOffset = note - model.rootNote;
        octaveBase = (note / 12) * 12;
        offsetInOctave = model.rootNote - octaveBase;
        if (semitoneOffset < 0)
            semitoneOffset = 12 - ((semitoneOffset * -1) % 12);
        // offsetInOctave + semitoneOffset, taken mod 12, reduces to the note's own pitch class, so
        // this lookup does not depend on the root.
        noteIndex = NoteKeyboard.semitoneToWhiteIndex((this.offsetInOctave + semitoneOffset) % 12);

        keyOffset = NoteKeyboard.blackKeyIndex(((offsetInOctave + semitoneOffset) % 12));

        // A note counts as in key exactly when the white-index lookup gives a non-negative index.
        if (noteIndex >= 0) {
            inKey = true;
        }
        if (DebugFlags.enabled) {
            new StringBuilder("First NOte: ").append(model.rootNote).append(",Note: ").append(n);
        }
       this.name  =  ChordNamer.noteName(n, 0);
    }

    /**
     * Same placement as above. Start, end and width stay 0.0.
     */
    public Note(int n, NoteKeyboard model) {
        inScale = played = false;
        this.octaveBase = -1;
        noteIndex = -1;
        inKey = false;
        keyOffset = -1;
        this.offsetInOctave = 0;
        this.note = n;
        this.semitoneOffset = n - model.rootNote;
        this.octaveBase = (n / 12) * 12;
        this.offsetInOctave = model.rootNote - octaveBase;
        if (semitoneOffset < 0)
            semitoneOffset = 12 - ((semitoneOffset * -1) % 12);
        noteIndex = NoteKeyboard.semitoneToWhiteIndex((this.offsetInOctave + semitoneOffset) % 12);

        keyOffset = NoteKeyboard.blackKeyIndex(((offsetInOctave + semitoneOffset) % 12));

        if (noteIndex >= 0) {
            inKey = true;
        }
        if (DebugFlags.enabled) {
            new StringBuilder("First NOte: ").append(model.rootNote).append(",Note: ").append(n);
        }
        this.name  =  ChordNamer.noteName(n, 0);
    }


}
