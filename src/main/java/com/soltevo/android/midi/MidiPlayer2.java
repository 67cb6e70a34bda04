/*
 * Plays a parsed MIDI sequence through a SoundPlayer built from a file on disk, and keeps playback
 * state plus tempo and duration data derived from the sequence. resume, pause, stop and setWaiting
 * change playerState while holding lock and report the change to the UI handler. TrackEventMonitor
 * threads for the current track and the karaoke track start on resume and stop on pause, stop and
 * completion. loadHeader must run before findTempo, ticksToMicros and getDurationMs. Edits are
 * written back through MidiWriter, and writeFile points midiFile at the result for the next
 * createPlayer.
 */
package com.soltevo.android.midi;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.soltevo.android.utils.FileUtils;
import com.soltevo.android.utils.FileUtils2;
import com.soltevo.android.utils.UiUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MidiPlayer2
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
                     {
    private static final String TAG = "com.soltevo.android.c.s";
    public MidiPlayer.ProgressListener progressListener;
    public MidiPlayer.CompletionListener completionListener;
    public int playerState = 0;
    Handler handler;
    public int currentChannel = 0;
    public int currentTrack = 0;
    public double playbackRate = 1.00;
    public boolean karaokeDetected = false;
    public long duration = 0;
    public int soloChannel = -1;
    /**
     * Tempo as beats per minute times 1000, the scale findTempo writes, so 120000 means 120 BPM.
     */
    public int bpm = 120000;
    public MidiPlayer.NoteListener chordListener;
    public int tickCounter;
    /**
     * Guards state changes and is the object notifyMonitors wakes; every shown caller of
     * notifyMonitors holds it.
     */
    final Object lock = new Object();
    long elapsedMs = 0;
    long mediaPosition = 0;
    TrackEventMonitor trackMonitor;
    TrackEventMonitor karaokeMonitor;
    LinkedHashMap<Integer, NoteState> controllers;
    float volume = 1;
    /**
     * Millisecond position saved by pause and used by resume; stop and onCompletion reset it to 0.
     */
    int pausePosition;
    boolean monitoringEnabled;
    TrackEventMonitor.NoteOnListener noteOnListener;
    TrackEventMonitor.NoteOffListener noteOffListener;
    public boolean ready = false;
    private long pendingTime = 0;
    private boolean seeking = false;
    private int defaultBpm = 120000;
    private boolean finished = false;
    private int timeFormat;
    private long headerOffset;
    private long headerLength;
    /**
     * Tempo divided by ticksPerQuarter, set by findTempo only when timeFormat is 0.
     */
    private long msPerTick;
    private long tempo;
    boolean started;
    private boolean tempoFound = false;
    int chordTrack = -1;
    private boolean muted = false;
    int eventIndex = 0;
    private long elapsedTicks = 0;
    private int repeatCount = 0;
    private long loopStart = 0;
    long startMs = 0;
    int seekCount = 0;
    private long loopEnd = 0;
    private long ticksPerFrame = 0;
    private final Context context;
    SoundPlayer mediaPlayer = null;
    LinkedHashMap<Integer, NoteState> controllersCopy;
    public MidiPlayer playbackController;
    public int karaokeTrack;
    private int lastBpm;
    long ticksPerQuarter;
    int trackCount;
    public MidiFile sequence;
    public String fileName;
    String directory;
    int channelCount;
    Track[] tracks;
    File midiFile;
    int sequenceType;
    int playerFlags;
    private MidiEvent currentEvent;
    public String title;

     /**
      * Only stores settings. The sequence, tracks, header fields and midiFile must be filled
      * before createPlayer or any tempo or duration method runs.
      */
     public MidiPlayer2(Context context, Handler handler, String directory, String fileName,
                        boolean doMonitor) {

        this.handler = handler;
        this.context = context;
        this.fileName = fileName;
        this.directory = directory;
        this.monitoringEnabled = doMonitor;
    }

     /**
      * Stops the player only if it is playing or looping, then releases it and clears the field,
      * so the next resume rebuilds it through createPlayer.
      */
     public final void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()  || mediaPlayer.isLooping()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        this.mediaPlayer = null;
    }

    /**
     * Builds the player from midiFile and playerFlags, sets the completion listener and stored
     * volume, then caches the total duration. Any failure is rethrown as PlayerException.
     */
    public final void createPlayer() throws PlayerException {
        try {
            mediaPlayer = SoundPlayer.create(this, midiFile, playerFlags);

            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setVolume(volume, volume);
            duration = getTotalDuration();
        } catch (Exception ex) {
            new StringBuilder("Error while creating media player: ").append(ex);
            throw new PlayerException("Error while creating media player");
        }
    }
     /**
      * Scans track 0 for the first set-tempo meta event (type 81) and derives bpm, lastBpm, tempo
      * and, in time format 0, msPerTick from it. Example: 500000 microseconds per quarter gives
      * 60000000 / 500000 * 1000 = 120000 before truncateToTenth. With 480 ticks per quarter,
      * msPerTick = 500000 / 480 = 1041. The shared eventIndex and currentEvent fields serve as the
      * loop cursor; eventIndex ends equal to eventCount.
      */
     public final void findTempo() {
        this.tempoFound = false;
        K:for (eventIndex = 0; eventIndex < tracks[0].eventCount; eventIndex++) {

            currentEvent = tracks[0].getEvent(eventIndex);

            MidiEvent M = currentEvent;
            // Each slot holds the head of a chain of events at the same tick, walked through
            // nextAtSameTick.
            while (M != null) {
                int vk = M.eventType;
                int dk = M.metaEventType;
                // --------- meta eventes -------------
                if (vk == 0xFF) {
                    if (dk == 3) {
                        // track name: ignored
                    } else if (dk == 81) { // If meta type here is 0x51 (set tempo)
                        // A failure while reading leaves tempoFound false, so a later tempo event
                        // is still tried.
                        try {
                            if (this.tempoFound) {
                                // Once a tempo is found, the rest of the current chain is skipped
                                // and the scan moves to the next slot.
                                continue K;
                            }

                            // The meta data bytes form the tempo in microseconds per quarter note.
                            // A value of 0 is replaced by the 500000 default so the division below
                            // never divides by zero.
                            int t = (int) FileUtils.intsToLong(M.metaEventData, M.metaEventLength);
                            if (t == 0) {
                                t = 500000;
                            }
                            double bpm2 = (60000000.0 / t) * 1000.0;
                            if (bpm2 == 0) {
                                bpm2 = 120 * 1000.0;
                            }
                            this.bpm = FileUtils.truncateToTenth(bpm2);
                            this.lastBpm = this.bpm;
                            this.tempo = t;
                            if (timeFormat == 0 && ticksPerQuarter > 0) {
                                this.msPerTick = tempo / ticksPerQuarter;
                            }
                            this.tempoFound = true;

                        } catch (Exception ex) {
                            // malformed tempo events are ignored
                        }
                    }
                }
                M = M.nextAtSameTick;
            }
        }
    }

    /**
     * Returns null when there are no tracks or id is past the end; a negative id throws. When
     * getMidiFormatType() is 0, track 0 is returned whatever id is.
     */
    public final Track getTrack(int id) {
        if (tracks == null || id >= tracks.length)
            return null;

        int selectedId = 0;
        if (this.getMidiFormatType() == 0)
            selectedId = 0;
        else
            selectedId = id;
        return tracks[selectedId];
    }

    /**
     * Null monitors are skipped, so this may be called when none is running.
     */
    public final void stopMonitors() {
        stopMonitor(this.karaokeMonitor);
        this.karaokeMonitor = null;
        stopMonitor(this.trackMonitor);
        this.trackMonitor = null;
    }

    private static void stopMonitor(TrackEventMonitor monitor) {
        if (monitor != null) {
            monitor.stop();
        }
    }

    /**
     * Does nothing unless monitoring was enabled in the constructor. Old monitors are stopped
     * first, so at most one of each kind runs. The track monitor needs both currentTrack and
     * currentChannel to be non-negative. The karaoke monitor follows all channels (-1) of
     * karaokeTrack.
     */
    public final void startMonitors() {
        if (!monitoringEnabled)
            return;
        stopMonitors();

        if (currentTrack >= 0) {
            if (currentChannel >= 0) {
                this.trackMonitor = createMonitor("currTrackMonitor", currentTrack, currentChannel);
                this.trackMonitor.monitorThread.start();
            }
        }
        if (karaokeTrack >= 0) {
            this.karaokeMonitor = createMonitor("karaokeMonitor", karaokeTrack, -1);
            this.karaokeMonitor.monitorThread.start();
        }
    }


    /**
     * Listeners are copied when the monitor is built, so listeners assigned afterwards reach only
     * monitors created later.
     */
    private TrackEventMonitor createMonitor(String name, int trackId, int channel) {
        TrackEventMonitor monitor = new TrackEventMonitor(this, name, trackId, channel);
        monitor.noteOnListener = this.noteOnListener;
        monitor.noteOffListener = this.noteOffListener;
        return monitor;
    }

    /**
     * Object.notifyAll throws IllegalMonitorStateException unless the caller holds lock. Each
     * monitor is then woken through its own wake().
     */
    final void notifyMonitors() {
        lock.notifyAll();
        if (this.karaokeMonitor != null) {
            this.karaokeMonitor.wake();
        }
        if (this.trackMonitor != null) {
            this.trackMonitor.wake();
        }
    }

     /**
      * Sets state 1, rebuilds the player if needed, seeks to pausePosition, restarts the monitors
      * and starts playback. It then posts a bundle with "player"=1 to the handler.
      */
     public final void resume() {
        synchronized (lock) {
            try {
                // 1: playing
                this.playerState = 1;
                // After stop the player was released; it is built again at the saved position.
                if (this.mediaPlayer == null) createPlayer();
                this.mediaPlayer.seekTo(this.pausePosition);
                if (this.monitoringEnabled)
                    startMonitors();
                mediaPlayer.start();
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("player", 1);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception ex) {
                new StringBuilder("Error while continuing midi ").append(ex.getMessage());
            }
            notifyMonitors();
        }
    }

     /**
      * Saves the position reached after pausing so resume can seek back to it. State 3 and the
      * "player"=3 message are still set when a player call throws, for example when no player
      * exists.
      */
     public final void pause() {
        synchronized (lock) {
            try {
                getTotalDuration();
                mediaPlayer.start();
                mediaPlayer.pause();
                pausePosition = mediaPlayer.getCurrentPosition();
                this.stopMonitors();
            } catch (Exception ex) {
                new StringBuilder("Exception: Could not pause player: ").append(ex.getMessage());
            } catch (Error err) {
                new StringBuilder("Error: Could not pause player: ").append(err.getMessage());
            }

            // 3: paused
            this.playerState = 3;
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("player", 3);
            msg.setData(bundle);
            handler.sendMessage(msg);
            notifyMonitors();
        }
    }
    /**
     * Resetting pausePosition makes the next resume start from the beginning; the handler is told
     * 10008 with "state"=10.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
         // 10: playback completed
         playerState = 10;
        this.pausePosition = 0;
        UiUtils.sendIntMessage(handler, 10008, "state", 10);
         stopMonitors();
    }

    // Computes the time (in microseconds) from startPosition to endPosition (both in ticks),
    // following the tempo changes of the first track.
    public final long ticksToMicros(TrackEventMonitor monitor, long startPosition, long endPosition) {
        // Tempo is in microseconds for a quarter note.
        /** current tempo, in microseconds per MIDI quarter-note */
        long mTempo = 500000;
        // Without a tempo map the 500000 default applies throughout. The per-tick factor is
        // integer-divided before multiplying: with 480 ticks per quarter it is 500000 / 480 =
        // 1041, so 960 ticks give 999360 rather than 1000000.
        if (this.tracks[0].tempoChanges == null) {
            return (endPosition - startPosition) * (mTempo / this.ticksPerQuarter);
        }
        if (this.tracks[0].tempoChanges != null) {
            // The array must hold at least one slot. Its first entry, if present, sets the
            // starting tempo.
            if (this.tracks[0].tempoChanges[0] != null) {
                mTempo = this.tracks[0].tempoChanges[0].microsPerBeat;
            }
        }
        if (monitor != null) {
            // Uses the same BPM times 1000 scale as bpm: 60000000 / 500000 * 1000 = 120000.
            monitor.tempo = (long) (60000000 / mTempo) * 1000;
        }
        long length = 0;
        // Changes are read in order until a null slot or a change past endPosition. Example with
        // 480 ticks per quarter, changes {0: 500000, 960: 250000, null} and range 0 to 1920: tick
        // 0 is not after the start and only sets 500000. Tick 960 adds 960 * 1041 = 999360 and
        // switches to 250000. The null slot adds 960 * 520 = 499200, giving 1498560.
        for (int i = 0; i < this.tracks[0].tempoChanges.length; i++) {
            TempoChange tempoChange = this.tracks[0].tempoChanges[i];
            if (tempoChange == null) {
                length += (endPosition - startPosition) * (mTempo / this.ticksPerQuarter);
                break;
            }
            long tick = this.tracks[0].tempoChanges[i].tick;
            if (tick > endPosition) {
                length += (endPosition - startPosition) * (mTempo / this.ticksPerQuarter);
                break;
            } else if ((tick > startPosition) && (tick <= endPosition)) {
                length += (tick - startPosition) * (mTempo / this.ticksPerQuarter);
                // In microseconds...
                mTempo = this.tracks[0].tempoChanges[i].microsPerBeat;
                startPosition = tick;
            } else {
                mTempo = this.tracks[0].tempoChanges[i].microsPerBeat;
                if (monitor != null) {
                    monitor.tempo = (long) (60000000 / mTempo) * 1000;
                }
            }
        }
        // Leaves the monitor with the tempo in force at the end of the range.
        if (monitor != null) {
            monitor.tempo = (long) (60000000 / mTempo) * 1000;
        }
        return length;
    }

    /**
     * Returns the length of the sequence in milliseconds, computed from its ticks.
     */
    public final long getDurationMs() {
        // Uses the sequence's total tick count, so the result does not depend on a player
        // existing.
        long tickLength = sequence.tracks.totalTicks;
        long duration;
        try {
            // ticksToMicros yields microseconds, so dividing by 1000 gives milliseconds. Any
            // failure, such as a zero ticksPerQuarter, gives 0.
            duration = (long) (ticksToMicros(null, 0, tickLength) / 1000);
        } catch (Exception ex) {
            new StringBuilder("Exception in duration: ").append(ex.getMessage());
            duration = 0;
        }
        return duration;
    }

    final class SilentException extends Exception {

        public SilentException() {
            super();
        }
    }

    final class MidiException extends Exception {
        public MidiException(String msg) {
            super(msg);
        }
    }
    /**
     * Thrown by createPlayer. As an inner class, it can only be created with an enclosing
     * MidiPlayer2.
     */
    final class PlayerException extends Exception {
        public PlayerException(String msg) {
            super(msg);
        }
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
    }

    /**
     * Must run before findTempo and ticksToMicros, which both read ticksPerQuarter.
     */
    final void loadHeader() {
        this.timeFormat = sequence.header.timeDivisionMode;
        this.ticksPerQuarter = sequence.header.ticksPerBeat;
        this.headerOffset = sequence.header.smpteFormat;
        this.headerLength = sequence.header.ticksPerFrame;
    }

    /**
     * Every call rewrites the whole file through saveMidi, so each edit costs one full write.
     */
    public final void setEventValue(MidiEventInfo event, int valOff) {
        event.volume = valOff;
        this.saveMidi();
    }

    /** The SMF format of the loaded file (0, 1 or 2). */
    public final int getMidiFormatType() {
        if (sequence != null)
             return sequence.getFormatType();

        return 0;
    }

    /** True while held in state 6 (waiting), as during a seek; pause() leaves state 3. */
    public final boolean isPaused() {
        return playerState == 6;
    }

    /**
     * Serializes the sequence and tracks, lets fixTrackLength adjust the track lengths, and writes
     * the bytes to directory/fileName, which also repoints midiFile.
     */
    public final void saveMidi() {
        byte[] bt = MidiWriter.fixTrackLength(MidiWriter.writeTrackEvents(this.sequence, this.tracks, this));
        writeFile(directory, fileName, bt);
    }

    /**
     * File.mkdir creates only the last directory level, so the parent of exportDir must already
     * exist.
     */
    final void writeFile(String exportDir, String fileName, byte[] data) {
        File dir =  new File(exportDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        this.midiFile = new File(exportDir + "/" + fileName);

        FileUtils2.writeBytesToFile(data, this.midiFile);
    }

    /**
     * Returning false tells MediaPlayer the error was not handled.
     */
    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        new StringBuilder("onError: ").append(arg1).append(", ").append(arg2);
        return false;
    }

    /**
     * Any exception from the player counts as not playing.
     */
    public final boolean isPlaying() {
        boolean playing = false;

        if (mediaPlayer != null) {
            try {
                playing = mediaPlayer.isPlaying();
            } catch (Exception ex) {
                // treated as not playing
            }
        }
        return playing;
    }

    public final int getCurrentPosition() {
        int pos = 0;
        if (mediaPlayer != null) {
            pos = mediaPlayer.getCurrentPosition();
        }
        return pos;
    }

    /**
     * A player duration of 0 or less, or no player at all, falls back to the tick-based
     * getDurationMs.
     */
    public final long getTotalDuration() {
        long duration =0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        if (duration <= 0) {
            duration = this.getDurationMs();
        }
        return duration;
    }

    public final void setVolume(float v1, float v2) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(v1, v2);
        }
    }

    public final boolean isLooping() {
        if (mediaPlayer != null) {
            return  mediaPlayer.isLooping();
        } else {
            return false;
        }
    }

    public final int getTrackTotal() {
        if (this.tracks == null) return 0;

        return this.tracks.length;
    }

    /**
     * These controller delegates do nothing while playbackController is null.
     */
    public final void resetController() {
        if (playbackController != null) {
            playbackController.reset();
        }
    }
    public final void restartController() {
        if (playbackController != null) {
            playbackController.restart();
        }
    }

    public final MidiEvent currentNote() {
        if (playbackController != null) {
            return playbackController.getCurrentEvent();
        }
        return null;
    }

    public final void collectChordNotes() {
        if (playbackController != null)
            playbackController.collectChordNotes();
    }

    /**
     * The track is stored even without a controller, because startMonitors, getFirstNote and
     * currentEvent read currentTrack.
     */
    public final void setTrack(int track) {
        this.currentTrack = track;
        if (playbackController != null)
            playbackController.setTrackFilter(track);
    }

    public final void setChannel(int channel) {
        this.currentChannel = channel;
        if (playbackController != null)
            playbackController.setChannelFilter(channel);
    }

    public final void setLookAhead(int ms) {
        if (playbackController != null) {
            playbackController.setLookAhead(ms);
        }
    }

    public final void resumeController() {
        if (playbackController != null) {
            playbackController.resume();
        }
    }

    /**
     * Null when the current track is missing; otherwise the map entry for currentChannel, which
     * may itself be null.
     */
    public final MidiEventInfo currentEvent() {
        Track t = this.getCurrentTrackObject();
        int k = this.currentChannel;

        return t != null ? t.getChannel(k) : null;
    }

    public Track getCurrentTrackObject() {
        return this.getTrack(this.currentTrack);
    }

    /**
     * State 6 is the state isPaused reports; monitors are woken after it is set.
     */
    public final void setWaiting() {
        synchronized (lock) {
            // 6: waiting
            this.playerState = 6;
            notifyMonitors();
        }
    }

    /**
     * Stops the monitors and releases the player, then sets and posts state 2, and also posts
     * 10001 when karaoke was detected. pausePosition and elapsedMs return to 0, so a later resume
     * rebuilds the player and starts from the beginning.
     */
    public final void stop() {
        synchronized (lock) {
            try {
                // Java monitors are reentrant, so this inner block on the same lock does not
                // block.
                synchronized (lock) {
                    if (this.mediaPlayer != null) {
                        try {
                            stopMonitors();
                            this.mediaPlayer.stop();
                            this.releasePlayer();
                        } catch (Exception ex) {
                            Logger.getLogger(MidiPlayer2.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    // 2: stopped
                    this.playerState = 2;
                    UiUtils.sendIntMessage(handler, 10008, "state", 2);
                    this.elapsedMs = 0;
                    notifyMonitors();
                }
                if (karaokeDetected) {
                    UiUtils.sendMessageType(handler, 10001);
                }
            } catch (Exception ex) {
                new StringBuilder("Could not stop MIDI: ").append(ex.getMessage());
            }
            this.stopMonitors();
            this.pausePosition = 0;
            notifyMonitors();
        }
    }

    /**
     * Looks up the first program of the given channel. Returns -1 when the map is empty or has no
     * entry.
     */
    public final int getProgram(int channel) {
        if (this.sequence.tracks.programChanges != null && !this.sequence.tracks.programChanges.isEmpty()) {
            ProgramChange pgm = this.sequence.tracks.programChanges.get(channel);
            if (pgm != null) {
                return pgm.program;
            }
        }
        return -1;
    }

    // Returns the first track holding more than 7 text meta events or a lyric meta event
    final int findKaraokeTrack() {
        this.karaokeDetected = false;

        // The text count restarts for each track, and trackCount bounds the search. Because
        // getTrack maps every id to track 0 in format 0, each pass in that format scans track 0.
        for (int i = 0; i < this.trackCount; i++) {
            int line = 0;
            for (int j = 0; j < getTrack(i).eventCount; j++) {
                MidiEvent E = getTrack(i).getEvent(j);
                while (E != null) {
                    // An exception on one event is ignored, and scanning continues with the next
                    // event in the chain.
                    try {
                        if (E.eventType == 0xFF) {
                            if (E.isText()) {
                                line++;
                                if (line > 7) {
                                    karaokeDetected = true;
                                    return i;
                                }
                            } else if (E.isLyric()) {
                                karaokeDetected = true;
                                return i;
                            }
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    E = E.nextAtSameTick;
                }
            }
        }
        return -1;
    }

    /**
     * Falls back to 60, the MIDI number of middle C, when the track or channel is missing, the
     * lookup throws, or the stored first note is 0 or less.
     */
    public final int getFirstNote() {
        int note = 60;
        try {
            if (getTrack(currentTrack) != null) {
                 note = this.getTrack(currentTrack).getChannel(currentChannel).firstNote;
            }
        } catch (Exception ex) {
            new StringBuilder("Could not get first note for track ").append(currentTrack).append(" : ").append(ex.toString());
        }
        if (note > 0) {
            return note;
        } else {
            return 60;
        }
    }

    /**
     * Returns the first key of the channel map in insertion order. Returns -1 in format 0 or
     * when the track has no channels. t must not be null.
     */
    public final int firstChannelOf(Track t) {
        if (this.getMidiFormatType() == 0) {
            return -1;
        }

        if (t.channels != null && !t.channels.isEmpty()) {
            // Map iteration follows insertion order, so the loop returns the first key.
            for (int chNo : t.channels.keySet()) {
                return chNo;
            }
        }

        return -1;
    }

    public final MidiEventInfo currentEventOf(Track t) {
        return t.getChannel(firstChannelOf(t));
    }
}
