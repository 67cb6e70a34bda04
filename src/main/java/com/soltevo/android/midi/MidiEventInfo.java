package com.soltevo.android.midi;

/**
 * Per-channel playback settings of a track.
 */
public final class MidiEventInfo {

    /** Channel number this entry belongs to. */
    public int channel = -1;

    /** Volume to write for this channel; -1 if none. */
    int volume = -1;

    /** Note number of the channel's first note-on. */
    public int firstNote = 0;

    /** Lowest note number played on the channel. */
    int lowestNote = 127;

    /** Sum of the notes sounding at each chord note-on. */
    int polyphonySum;

    /** Number of note-ons played while more than two notes sound. */
    int chordNoteCount;

    /** When set, a volume of 0 is written for this channel. */
    boolean isSkipped;

    private final int track;

    /** Number of note-on events on this channel. */
    public int noteCount;

    /**
     * Only channel and track are set here. volume stays -1, so MidiWriter writes no
     * volume for this channel unless it is skipped or filtered out.
     */
    public MidiEventInfo(int channel, int track) {
        this.channel = channel;
        this.track = track;
    }

    /**
     * @return true on channel 9, the General MIDI percussion channel
     */
    public final boolean isPercussion() {
        return channel == 9;
    }
}
