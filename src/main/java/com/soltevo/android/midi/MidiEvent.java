package com.soltevo.android.midi;

import com.soltevo.android.utils.FileUtils;

/**
 * <h1>MidiEvent.java - MIDI event container</h1>
 * <p>
 * Holds the data of a single parsed MIDI event and its links to other events.
 * </p>
 */
public class MidiEvent {

    /** Class tag. */
    public static final String TAG = "com.soltevo.android.c.g";

    /** Event ID */
    final int eventId;

    /** deltaTime */
    long deltaTime;

    /** eventType */
    int eventType;

    /** channel */
    int channel;

    /** note number */
    int noteNumber;

    /** velocity */
    int velocity;

    /** Length of the event in bytes */
    long byteLength;

    /** time numerator */
    private int timeSigNumerator;

    /** time denominator */
    private int timeSigDenominator;

    /** metro */
    private int timeSigMetronome;

    /** time32ndsPerQuarter */
    private int timeSig32nds;

    /** time Unused */
    private int timeSigUnused = 0;

    /** metaEventType */
    int metaEventType;

    /** metaEventLength */
    int metaEventLength;

    /** metaEventData */
    int[] metaEventData;

    /** MetaEvent Text */
    String text;

    /** Running status: the event has no status byte of its own */
    boolean runningStatus = false;

    /** Paired event */
    MidiEvent pairedEvent = null;

    /** Index of the event's label in the track's labels */
    int labelIndex;

    /** Next note-on event */
    MidiEvent next;

    /** Next event at the same tick */
    MidiEvent nextAtSameTick;

    /** Next event in sequence */
    MidiEvent nextInSequence;

    /** Length of the event's label */
    int labelLength;

    /** Start offset (ticks) */
    int startOffset;

    /** Count of the track's events up to this one */
    int eventIndex;

    /** Length of the SysEx data */
    private final long sysExLength;

    /** SysEx data */
    private final byte[] sysExData;

    /**
     * Construct MIDI event.
     *
     * @param eventId        Event ID.
     * @param deltaTime      Delta ticks.
     * @param eventType      Event type.
     * @param channel        Channel.
     * @param noteNumber     Note number.
     * @param velocity       Velocity.
     * @param byteLength     Length in bytes.
     * @param timeSigDenominator Denominator.
     * @param timeSigMetronome Metronome.
     * @param timeSig32nds 32nds.
     * @param metaEventType Meta type.
     * @param metaEventLength Meta length.
     * @param metaEventData Meta data array.
     * @param text Text data.
     * @param runningStatus Running status flag.
     * @param sysExLength SysEx length.
     * @param sysExData SysEx data.
     */
    MidiEvent(int eventId, long deltaTime, int eventType, int channel,
              int noteNumber, int velocity, long byteLength,
              int timeSigDenominator, int timeSigMetronome, int timeSig32nds,
              int metaEventType, int metaEventLength, int[] metaEventData, String text,
              boolean runningStatus, long sysExLength, byte[] sysExData) {

        // MidiWriter.removeSysEx uses eventId as the event's byte offset in rawBytes, so it
        // must match the bytes the event was parsed from.
        this.eventId = eventId;
        // Ticks since the previous event. TrackEventMonitor waits this long before handling the
        // event.
        this.deltaTime = deltaTime;
        this.eventType = eventType;
        this.channel = channel;
        this.noteNumber = noteNumber;
        this.velocity = velocity;
        this.byteLength = byteLength;

        this.timeSigDenominator = timeSigDenominator;
        this.timeSigMetronome = timeSigMetronome;
        this.timeSig32nds = timeSig32nds;

        this.metaEventType = metaEventType;
        this.metaEventLength = metaEventLength;
        // The data array is kept by reference, not copied.
        this.metaEventData = metaEventData;

        this.text = text;

        // -1 means no linked label. TrackEventMonitor adds a label length only when this is 0 or
        // more.
        labelIndex = -1;

        this.runningStatus = runningStatus;

        this.sysExLength = sysExLength;
        this.sysExData = sysExData;
    }

    /** @return readable event description */
    @Override
    public String toString() {
        // Build a descriptive string for the MIDI event
        String desc = "Delta Time: " + deltaTime
                + ",Event Type: " + eventType
                + ":" + MidiParser.eventTypeName(eventType);

        // Channel events keep the upper nibble of the status byte: 9 for Note On, 8 for Note Off,
        // 0x0C for Program Change. Meta events keep 0xFF.
        if (eventType == 0x09 || eventType == 0x08) { // NoteOn / NoteOff
            // rootNote takes an array, so the single note is wrapped in one.
            int[] notes = {noteNumber};
            desc += ",Channel: " + channel
                    + ",Note: " + noteNumber
                    + "(" + ChordNamer.rootNote(notes) + ")"
                    + ",Velocity: " + velocity;
        }

        if (eventType == 0x0C) { // Program Change
            // For Program Change, the program number is held in noteNumber.
            desc += ",Channel: " + channel + ",Program Num: " + noteNumber;
        } else if (eventType == 0xFF) { // Meta Event
            desc += ",metaEventType: " + metaEventType
                    + ",metaEventLength: " + metaEventLength
                    + ",metaEventData: " + FileUtils.intsToHexWithBreaks(metaEventData);

            // Time signature fields
            if (metaEventType == 0x58) {
                desc += ",timeSigNom: " + timeSigNumerator
                        + ",timeSigDenom: " + timeSigDenominator
                        + ",timeSigMetro: " + timeSigMetronome
                        + ",timeSig32s: " + timeSig32nds;
            }

            // Track name meta event (0x03)
            if (metaEventType == 0x03) {
                desc += ", " + MidiParser.metaTypeName(metaEventType) + ": " + FileUtils.joinInts(metaEventData);
            }

            // Tempo Meta Event
            if (metaEventType == 0x51) { // Set Tempo
                // Set Tempo data is microseconds per quarter note. Per SMF, the bytes 07 A1 20
                // stand for 500000, which is 120 beats per minute.
                desc += ", " + MidiParser.metaTypeName(metaEventType) + ": " + FileUtils.intsToLong(metaEventData, metaEventLength);
            }
        }

        return desc;
    }

    /** @return true if meta event type is 0x05 */
    public final boolean isLyric() {
        return (metaEventType == 0x05);
    }

    /** @return true if event is TEXT (meta 0x01) */
    public final boolean isText() {
        return (metaEventType == 0x01);
    }
}
