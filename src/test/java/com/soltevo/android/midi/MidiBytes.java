/*
 * Assembles Standard MIDI File bytes. track wraps raw event bytes in an MTrk chunk, file puts the
 * MThd header in front of the chunks, song builds a fixed two-track example with these two, and
 * write saves bytes to disk for the parser to open.
 */
package com.soltevo.android.midi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds small Standard MIDI Files for the tests. */
public final class MidiBytes {

    public static byte[] track(int... bytes) {
        // The chunk length is written big-endian in bytes 4 to 7. Any input value over 255 is cut
        // to its low byte.
        byte[] out = new byte[bytes.length + 8];
        out[0] = 'M'; out[1] = 'T'; out[2] = 'r'; out[3] = 'k';
        out[4] = (byte) (bytes.length >> 24); out[5] = (byte) (bytes.length >> 16);
        out[6] = (byte) (bytes.length >> 8); out[7] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) out[i + 8] = (byte) bytes[i];
        return out;
    }

    public static byte[] file(int format, int division, byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header length 6, then format, track count and division, each as two big-endian bytes.
        // The high byte of the format and of the track count is always 0, so only values up to 255
        // survive.
        byte[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, (byte) format, 0, (byte) tracks.length,
                (byte) (division >> 8), (byte) division};
        out.write(header, 0, header.length);
        for (byte[] t : tracks) out.write(t, 0, t.length);
        return out.toByteArray();
    }

    /** Tempo 500000 us per beat and the lyric "Hel" in track 0; program 5 and two notes in track 1. */
    public static byte[] song() {
        // Each note-off follows a delta of 0x83 0x60. As a variable-length value that is 3*128+96
        // = 480 ticks, so each note lasts one beat at division 480.
        return file(1, 480,
                track(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
                        0x00, 0xFF, 0x05, 0x03, 'H', 'e', 'l',
                        0x00, 0xFF, 0x2F, 0x00),
                track(0x00, 0xC0, 0x05,
                        0x00, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 64,
                        0x00, 0x90, 64, 100, 0x83, 0x60, 0x80, 64, 64,
                        0x00, 0xFF, 0x2F, 0x00));
    }

    public static String write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getPath();
    }
}
