/*
 * Plain JUnit checks of the MIDI parser, run on files built with MidiBytes in a temporary folder.
 * They cover the header, tempo, lyric, program change and notes of the sample song, and the
 * removal of SysEx events, which rewrites the file on disk. They also cover the rejection of a
 * text file and of a damaged track chunk, and the chord and meta-event names.
 */
package com.soltevo.android.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltevo.android.utils.FileUtils2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

public class MidiFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void parsesHeaderTracksTempoNotesAndLyric() throws Exception {
        String path = MidiBytes.write(dir.getRoot(), "song.mid", MidiBytes.song());
        MidiFile midi = new MidiFile(path, 0);

        assertEquals(1, midi.getFormatType());
        assertEquals(2, midi.header.trackCount);
        assertEquals(480, midi.header.ticksPerBeat);
        assertEquals(2, midi.tracks.tracks.length);
        // The song's tempo bytes 0x07 0xA1 0x20 are 7*65536 + 161*256 + 32 = 500000.
        assertEquals(500000, midi.tracks.tracks[0].tempoChanges[0].microsPerBeat);
        assertEquals("Hel", midi.tracks.tracks[0].labels[0]);
        assertEquals(5, midi.tracks.programChanges.get(0).program);
        Track notes = midi.tracks.tracks[1];
        assertEquals(Arrays.asList(0), notes.getChannelIds());
        // Index 1, not 0, holds the first note, because the program change comes first in the
        // track.
        assertEquals(60, notes.getEvent(1).noteNumber);
    }

    @Test
    public void stripsSysExFromTwoTracksAndKeepsTheNotes() throws Exception {
        // Delta 0, status F0, length 5, then five data bytes ending in F7.
        int[] sysex = {0x00, 0xF0, 0x05, 0x7E, 0x7F, 0x09, 0x01, 0xF7};
        byte[] data = MidiBytes.file(1, 480,
                MidiBytes.track(concat(sysex, new int[]{0x00, 0x90, 60, 100, 0x60, 0x80, 60, 64, 0x00, 0xFF, 0x2F, 0x00})),
                MidiBytes.track(concat(sysex, new int[]{0x00, 0x90, 67, 100, 0x60, 0x80, 67, 64, 0x00, 0xFF, 0x2F, 0x00})));
        String path = MidiBytes.write(dir.getRoot(), "sysex.mid", data);

        // The first parse is expected to rewrite the file without its SysEx bytes, so no 0xF0 byte
        // may remain. A second parse of the rewritten file must still find both tracks and each
        // track's note.
        new MidiFile(path, 0);
        byte[] stripped = FileUtils2.readFileBytes(path);
        for (byte b : stripped) assertFalse(b == (byte) 0xF0);

        MidiFile again = new MidiFile(path, 0);
        assertEquals(2, again.tracks.tracks.length);
        assertArrayEquals(new int[]{60, 67}, new int[]{firstNote(again.tracks.tracks[0]), firstNote(again.tracks.tracks[1])});
    }

    @Test
    public void refusesNonMidiFilesAndBadTrackChunks() throws Exception {
        String text = MidiBytes.write(dir.getRoot(), "a.mid", "not a midi file at all".getBytes("US-ASCII"));
        try {
            new MidiFile(text, 0);
            fail();
        } catch (MidiParser.MidiParseException e) {
            assertTrue(e.getMessage().contains("Invalid MIDI file"));
        }
        byte[] song = MidiBytes.song();
        // Byte 14 is the first byte after the 14-byte header, the M of the first MTrk. The header
        // still passes, and the track check fails.
        song[14] = 'X';
        String broken = MidiBytes.write(dir.getRoot(), "b.mid", song);
        try {
            new MidiFile(broken, 0);
            fail();
        } catch (MidiParser.MidiParseException e) {
            assertTrue(e.getMessage().contains("Invalid MIDI Track"));
        }
    }

    @Test
    public void namesMajorMinorAndSeventhChords() {
        // In MIDI numbering 60 64 67 are C E G, 57 60 64 are A C E, and 55 59 62 65 are G B D F.
        assertEquals("CMaj", ChordNamer.chordName(new int[]{60, 64, 67}));
        assertEquals("Amin", ChordNamer.chordName(new int[]{57, 60, 64}));
        assertEquals("G7", ChordNamer.chordName(new int[]{55, 59, 62, 65}));
    }

    @Test
    public void namesTimeAndKeySignatureMetaEvents() {
        assertEquals("TIME SIGNATURE", MidiParser.metaTypeName(0x58));
        assertEquals("KEY SIGNATURE", MidiParser.metaTypeName(0x59));
    }

    private static int firstNote(Track t) {
        for (int i = 0; i < t.eventCount; i++) {
            MidiEvent e = t.getEvent(i);
            // eventType is compared with 0x9, the note-on status nibble.
            if (e != null && e.eventType == 0x9) return e.noteNumber;
        }
        return -1;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
