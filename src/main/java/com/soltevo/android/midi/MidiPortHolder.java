/*
 * Holds one Android MIDI input port in a field visible to subclasses.
 */
package com.soltevo.android.midi;

import android.media.midi.MidiInputPort;

public class MidiPortHolder {
    protected MidiInputPort port;
}
