/*
 * Robolectric checks of the piano screen's MIDI side. One checks that the chord and scale tables
 * are filled from raw resources on launch. The other attaches a MidiInputPort writing into a
 * temporary file and checks that a touched key goes out as a note-on, then a note-off for the same
 * key. stopPlayer stops the player after each one.
 */
package com.soltevo.android.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.midi.MidiInputPort;
import android.view.MotionEvent;

import com.soltevo.android.pi.lib.PianoView;
import com.soltevo.android.pi.ui.PianoActivity;
import com.soltevo.android.pi.ui.PianoScreen;
import com.soltevo.android.pianoinstructor.PianoConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Constructor;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MidiDeviceTest {

    @After
    public void stopPlayer() {
        PianoScreen.stop();
    }

    @Test
    public void chordAndScaleTablesLoadFromTheRawResources() {
        PianoScreen.acceptLicence();
        PianoScreen.launch();
        assertArrayEquals(new int[]{0, 4, 7}, PianoConfig.chordTable.entries.get("Maj").intervals);
        assertArrayEquals(new int[]{0, 4, 7, 10}, PianoConfig.chordTable.entries.get("7").intervals);
        assertArrayEquals(new int[]{2, 2, 1, 2, 2, 2, 1}, PianoConfig.scaleTable.entries.get("Major").intervals);
        // The first key of the scale table must be Major, so the table has to keep an order in
        // which Major comes first.
        assertEquals("Major", PianoConfig.scaleTable.entries.keySet().iterator().next());
    }

    /** The device's input port, as the platform hands it over once the device opened: a pipe. */
    @Test
    public void keysGoOutToAnAttachedDeviceAsNoteOnAndOff() throws Exception {
        PianoScreen.acceptLicence();
        PianoActivity activity = PianoScreen.launch();
        PianoView piano = (PianoView) activity.playerView;
        PianoScreen.waitFor(() -> activity.initialized);
        File received = File.createTempFile("midi-port", ".bin");
        FileOutputStream portEnd = new FileOutputStream(received);
        // MidiInputPort has no public constructor, so the declared one taking a file descriptor
        // and a port number is opened up. Everything sent to the port then lands in the temporary
        // file.
        Constructor<MidiInputPort> open = MidiInputPort.class.getDeclaredConstructor(FileDescriptor.class, int.class);
        open.setAccessible(true);
        piano.state.port = open.newInstance(portEnd.getFD(), 0);

        int x = piano.getWidth() / 2, y = piano.getHeight() - 10;
        piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve bytes is one whole packet, so the note-on has been written before the key is
        // released.
        PianoScreen.waitFor(() -> received.length() >= 12);
        piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Each packet is a type byte, the three message bytes, then an eight-byte time stamp.
        PianoScreen.waitFor(() -> packets(received).indexOf("82:" + key(packets(received), "92")) > packets(received).indexOf("92:"));
    }

    private static String packets(File received) {
        StringBuilder all = new StringBuilder();
        try {
            byte[] sent = Files.readAllBytes(received.toPath());
            // Reads each 12-byte packet's status at offset 1 as two hex digits and its key at
            // offset 2 as a signed decimal, giving text such as "92:60 82:60 ".
            for (int i = 0; i + 12 <= sent.length; i += 12) all.append(String.format("%02x:%d ", sent[i + 1] & 0xFF, sent[i + 2]));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return all.toString();
    }

    private static String key(String packets, String status) {
        int at = packets.indexOf(status + ":");
        // For status "92" in "92:60 82:60 " this returns "60". With no match it returns "none", so
        // the following search for "82:none" fails.
        return at < 0 ? "none" : packets.substring(at + 3, packets.indexOf(' ', at));
    }
}
