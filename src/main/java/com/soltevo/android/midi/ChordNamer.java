/*
 * Names a chord from MIDI note numbers by trying each note in turn as the root and reducing every
 * other note to an interval of 0 to 11 semitones above it. The set of intervals found is matched
 * against ten fixed patterns (Maj, min, 5, Aug, dim, 7, Maj7, min7, sus2, sus4). The first root
 * that matches exactly gives the name, built from noteName plus a suffix. rootNote separately
 * labels the first pitch with its name and octave.
 */
package com.soltevo.android.midi;

import com.soltevo.android.midi.config.DebugFlags;

public final class ChordNamer {

    /**
     * Returns "" for an empty array or when no root matches. Each pattern needs the exact interval
     * set, so an extra tone, such as a 9th added to a 7th chord, matches nothing. Example {64, 67,
     * 72}: root 64 gives intervals {0,3,8} and root 67 gives {9,0,5}, neither a pattern. Root 72
     * gives 64-72=-8, raised to 4, and 67-72=-5, raised to 7, a major triad, so the result is
     * noteName(72,0) + "Maj".
     */
    public static String chordName(int[] pitches) {
        String name = "";
        // Roots are tried in array order and the first match returns. A symmetric chord such as
        // {60, 64, 68}, which fits the Aug pattern from every note, is therefore named after 60.
        for (int r=0; r<pitches.length; r++) {

            // Flags are reset for each candidate root. Each flag is 1 when some pitch lies that
            // many semitones above the root, so duplicates and octave doublings set the same flag
            // only once.
            int sixth = 0;
            int major3rd = 0;
            int minor3rd = 0;
            int major7th = 0;
            int minor7th = 0;
            int suspended2nd = 0;
            int suspended4th = 0;
            int perfect5th = 0;
            int flat5th = 0;
            int augmented5th = 0;

            for (int p = 0; p < pitches.length; p++) {
                // The difference from the candidate root may be negative or span more than an
                // octave.
                int note = pitches[p] - pitches[r];
                // Java's % keeps the sign of the dividend, so negative differences are first
                // raised by whole octaves: -8 becomes 4.
                while (note < 0) {
                    note += 12;
                }
                // Folds differences of an octave or more into 0 to 11, so 19 becomes 7.
                note = note % 12;
                // Intervals 0 and 1 have no case. Octave doublings of the root and a note one
                // semitone above it therefore leave every flag unchanged.
                switch (note) {
                    case 2: // suspended 2nd or a 9th
                        suspended2nd = 1;
                        break;
                    case 3: // minor 3rd
                        minor3rd = 1;
                        break;
                    case 4: // major 3rd
                        major3rd = 1;
                        break;
                    case 5: // suspense 4th
                        suspended4th = 1;
                        break;
                    case 6: // 5th flat or 5th dim
                        flat5th = 1;
                        break;
                    case 7: // perfect 5th
                        perfect5th = 1;
                        break;
                    // Eight semitones above the root; only the Aug pattern accepts this flag.
                    case 8:
                        augmented5th = 1;
                        break;
                    case 9: // 6th
                        sixth = 1;
                        break;
                    case 10: // minor 7th
                        minor7th = 1;
                        break;
                    case 11: // major 7th
                        major7th = 1;
                        break;
                }
             }
            //First round of detection: notes not in any particular order
            if (suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd != 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                // major triads (ex: C E G)
                name = noteName(pitches[r], 0) + "Maj";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd !=0 &&
                    major3rd == 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th !=0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                // minor triads (ex: C Eb G)
                name = noteName(pitches[r], 0) + "min";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd == 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                // only C G
                name = noteName(pitches[r], 0) + "5";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd !=0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th == 0 &&
                    augmented5th != 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                // augmented triad (ex: E G# C)
                name = noteName(pitches[r], 0) + "Aug";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd !=0 &&
                    major3rd == 0 &&
                    suspended4th == 0 &&
                    flat5th != 0 &&
                    perfect5th == 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                // diminished triad (ex: B D F)
                name = noteName(pitches[r], 0) + "dim";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd != 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th != 0 &&
                    major7th == 0) {
                // dominant 7th (ex: C E G Bb)
                name = noteName(pitches[r], 0) + "7";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd != 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th != 0) {
                // major 7th (ex: C E G B)
                name = noteName(pitches[r], 0) + "Maj7";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd != 0 &&
                    major3rd == 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th != 0 &&
                    major7th == 0) {
                // minor 7th (ex: D F A C)
                name = noteName(pitches[r], 0) + "min7";
            } else if (
                    suspended2nd != 0 &&
                    minor3rd == 0 &&
                    major3rd == 0 &&
                    suspended4th == 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0) {
                //suspended 2nd (ex: C D G)
                name = noteName(pitches[r], 0) + "sus2";
            } else if (
                    suspended2nd == 0 &&
                    minor3rd == 0 &&
                    major3rd == 0 &&
                    suspended4th != 0 &&
                    flat5th == 0 &&
                    perfect5th != 0 &&
                    augmented5th == 0 &&
                    sixth == 0 &&
                    minor7th == 0 &&
                    major7th == 0
                    ) {
                // suspended 4th (ex: C F G)
                name = noteName(pitches[r], 0) + "sus4";
            }
            // A non-empty name means this root matched, so the remaining roots are not tried.
            if (!name.equals("")) {
                return "" + name;
            }
        }
        // Reached only when no root matched, so name is still empty.
        return "" + name;
    }

    /**
     * Indexes NOTE_NAMES by (note + k) mod 12, so pitches an octave apart share a name. note + k
     * must not be negative, because % would then yield a negative index.
     */
    public static String noteName(int note, int k) {
        return DebugFlags.NOTE_NAMES[(note+k) % 12];
    }

    /**
     * Labels only the first pitch (the loop runs once, with r = 0) as its name plus an octave
     * number, where octave = pitch / 12 - 1. Pitch 60 gives octave 4 and pitch 0 gives octave -1.
     * An empty array throws.
     */
    public static String rootNote(int[] pitches) {
        String name = "";
        for (int r=0; r<=0; r++) {
            int octave = (pitches[r] / 12) - 1;
            name += noteName(pitches[r],0) + octave;
        }
         return name;
    }

}
