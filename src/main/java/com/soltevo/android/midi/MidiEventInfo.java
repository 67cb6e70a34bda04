package com.soltevo.android.midi;

/**
 * Per-channel playback settings of a track.
 */
public final class MidiEventInfo {

    /** Channel number this entry belongs to. */
    public int eventType = -1;

    /** Volume to write for this channel; -1 if none. */
    int outputValue = -1;

    public int flags = 0;

    int maxValue = 127;

    int dataIndex;

    int tickStart;

    /** When set, a volume of 0 is written for this channel. */
    boolean isSkipped;

    private final int deltaTime;

    public int velocity;

    /** Number of note-on events on this channel. */
    public int noteCount;

    /**
     * Only eventType and deltaTime are set here. outputValue stays -1, so MidiWriter writes no
     * volume for this channel unless it is skipped or filtered out.
     */
    public MidiEventInfo(int type, int deltaTime) {
        this.eventType = type;
        this.deltaTime = deltaTime;
    }

    /**
     * @return true if the value is 9
     */
    public final boolean isNoteOn() {
        return eventType == 9;
    }
}
