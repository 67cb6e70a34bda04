package com.soltevo.android.midi;

import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.utils.FileUtils2;

import java.io.File;

/**
 * <h1>MidiFile.java - Central MIDI object</h1>
 * <p>
 * Holds the bytes, header and tracks of a MIDI file.
 * </p>
 */
public class MidiFile {

    public static final String TAG = "com.soltevo.android.c.i";

    public String directory;
    public String fileName;
    public String tempFileName;

    /** Path to file. */
    String path = null;

    /**
     * All bytes of this midi file.
     */
    public byte[] rawBytes = null;

    /** Original bytes, as first loaded. */
    public byte[] originalBytes = null;
    /**
     * Load state (not read).
     */
    private int loadState;
    /**
     * Format passed to the constructor.
     */
    public int format = 0;
    /**
     * Header parsed data.
     */
    public MidiHeader header = null;
    /**
     * Track-list for this midi object.
     */
    public MidiSequence tracks = null;

    /**
     * Loads and parses the file, writes it back with the SysEx events
     * removed, then loads and parses it again.
     *
     * @throws MidiParser.MidiParseException if the data cannot be parsed
     */
    public MidiFile(String path, int trackFormat) throws MidiParser.MidiParseException {

        // These three take config values, not anything read from the file.
        this.directory = AppConfig.currentSongPath;
        this.fileName = AppConfig.CACHE_FILE_NAME;
        this.tempFileName = AppConfig.TEMP_FILE_NAME;
        this.path = path;

        loadState = 1;//which is ignored
        this.format = trackFormat;
        // loadBytes always returns true, so the rewrite below always runs.
        boolean isgood = loadBytes();
        this.parseFile();
        if (isgood) {
            // Overwrites the file on disk with the SysEx events removed, then loads and parses
            // again so the header and tracks match the new bytes. A parse failure in either pass
            // propagates.
            byte[] fixed = MidiWriter.removeSysEx(this);
            FileUtils2.writeBytesToFile(fixed, new File(this.path));
            this.loadBytes();
            this.parseFile();
        }
    }

    /**
     * Read all bytes of this MIDI file.
     *
     * @return always true
     */
    private boolean loadBytes() {
        this.rawBytes = FileUtils2.readFileBytes(this.path);
        // Keep the bytes of the first load.
        if (this.originalBytes == null) {
            // Read a second time rather than sharing rawBytes. It is set only on the first load,
            // so after the rewrite it still holds the bytes from before SysEx removal.
            this.originalBytes = FileUtils2.readFileBytes(this.path);
        }
        return true;
    }

    /**
     * Parse the loaded bytes into the header and the tracks.
     */
    private void parseFile() throws MidiParser.MidiParseException {
        this.header = MidiParser.parseMidi(this);
        this.tracks = MidiParser.parseFile(this);
    }

    /**
     * @return the header's format type, or 0 when there is no header
     */
    public final int getFormatType() {
        if (this.header != null)
            return this.header.formatType;
        return 0;
    }


}
