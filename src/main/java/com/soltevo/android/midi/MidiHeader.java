package com.soltevo.android.midi;

import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.utils.FileUtils;

/**
 * <h1>MidiHeader.java - Standard MIDI header</h1>
 * <p>
 * Holds the header chunk fields of a MIDI file.
 * </p>
 */
public class MidiHeader {


    /** Class tag for debugging. */
    public static final String TAG = "com.soltevo.android.c.j";

    // MIDI Header fields
    private byte[] chunkId;        // Chunk ID

    /**
     * The length field of the SMF header chunk. A standard header gives 6, and SMF allows larger
     * values.
     */
    private long chunkSize;        // Chunk size

    /**
     * SMF format 0, 1 or 2. It is package-private and read through MidiFile.getFormatType.
     */
    int formatType;       // Format type

    public int trackCount;        // Number of tracks

    public int timeDivisionMode;  // Time division mode

    /**
     * Per SMF, the division word gives either ticks per quarter note or an SMPTE format with ticks
     * per frame. timeDivisionMode says which of these fields apply.
     */
    public long ticksPerBeat;      // PPQ resolution

    public long smpteFormat;       // SMPTE format

    public long ticksPerFrame;     // SMPTE ticks per frame

    /**
     * Construct MIDI header.
     *
     * @param chunkId        Chunk ID.
     * @param chunkSize      Size of header.
     * @param formatType     Format.
     * @param trackCount     Track count.
     * @param timeDivisionMode Time division mode.
     * @param ticksPerBeat   Ticks per beat.
     * @param smpteFormat    SMPTE format.
     * @param ticksPerFrame  Ticks per frame.
     */
    public MidiHeader(byte[] chunkId, long chunkSize, int formatType, int trackCount,
                      int timeDivisionMode, long ticksPerBeat, long smpteFormat, long ticksPerFrame) {

        // chunkId is kept by reference, not copied.
        this.chunkId = chunkId;
        this.chunkSize = chunkSize;
        this.formatType = formatType;
        this.trackCount = trackCount;
        this.timeDivisionMode = timeDivisionMode;
        this.ticksPerBeat = ticksPerBeat;
        this.smpteFormat = smpteFormat;
        this.ticksPerFrame = ticksPerFrame;

        // Debug messages
        if (DebugFlags.enabled) {
            String msg;
            msg = "ChunkId: " + FileUtils.bytesToHexWithBreaks(this.chunkId);
            msg = "ChunkSize: " + this.chunkSize;
            msg = "formatType: " + this.formatType;
            msg = "Tracks Num: " + this.trackCount;
            msg = "Time Division Mode: " + this.timeDivisionMode;
            msg = "Ticks Per Beat: " + this.ticksPerBeat;
            msg = "SMPTE: " + this.smpteFormat;
            msg = "Ticks Per Frame: " + this.ticksPerFrame;
        }
    }
}
