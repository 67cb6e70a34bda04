/*
 * Steps through one track's chain of events (MidiEvent.next) of a MidiPlayer2 song and reports
 * notes to listeners. restart clears the window state, picks a starting event with seekStart,
 * fires the completion listener, then runs playLoop. playLoop turns each note-on's start, and its
 * paired event's start, into milliseconds and reports them as percent positions inside a
 * lookAheadMs window. collectChordNotes instead moves the currentNote cursor, set by rewind, one
 * start tick at a time and passes the note-ons that share a tick to the NoteListener. Every method
 * is synchronized on the player, so listeners are called while its lock is held.
 */
package com.soltevo.android.midi;

import com.soltevo.android.midi.config.AppConfig;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

// MIDI player engine with listener callbacks for notes and progress.
public class MidiPlayer {

    /** Class tag. */
    private static final String TAG = "com.soltevo.android.c.k";

    /** Reference to parent Song */
    private MidiPlayer2 song;
    /**
     * Last event seen that starts before nearestTick and ends before the window start. seekStart
     * resumes from it for a playing sequenceType 1 song, and reset clears it so the next seek
     * starts at event 0.
     */
    private MidiEvent startEvent = null;
    /**
     * Cursor of collectChordNotes, put on event 0 by rewind; seekStart also starts from it when
     * the song is not a playing sequenceType 1 song.
     */
    private MidiEvent currentNote;
    private int currentTick;
    private int lastTick;

    private boolean paused;
    private boolean stopped;

    /**
     * Read once from AppConfig.playbackPosition when the player is built. clearState resets
     * startTick and endTick to this copy, so later changes to that setting do not reach this
     * player.
     */
    private int initialPosition = AppConfig.playbackPosition;
    private long lookAheadMs = AppConfig.lookAheadMs;
    // Player's internal playback state:
    private int trackFilter = 0;

    private int channelFilter = 0;

    private int nearestTick = 999_999;
    private MidiEvent seekEvent = null;
    private int prevTick = 0;
    private int prevPrevTick = 0;
    private int startTick = initialPosition;
    private int endTick = initialPosition;
    /**
     * Window start in milliseconds, set by seekStart; playLoop measures every event relative to
     * it.
     */
    private long loopOffset = 0;

    public MidiPlayer(MidiPlayer2 song) {
        this.song = song;
    }

    public final synchronized void pause() {
        throw new UnsupportedOperationException();
    }

    public final synchronized void resume() {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the channel whose notes are reported.
     *
     * @param i channel number
     */
    public final synchronized void setChannelFilter(int i) {
        this.channelFilter = i;
    }

    /**
     * Sets the track that is played.
     *
     * @param i track index
     */
    public final synchronized void setTrackFilter(int i) {
        this.trackFilter = i;
    }

    public final synchronized void reset() {
        startEvent = null;
    }

    public final synchronized void rewind() {
        // Puts the collectChordNotes cursor back on the filtered track's first event and its tick
        // on 0.
        currentNote = song.getTrack(trackFilter).getEvent(0);
        currentTick = 0;
    }

    public final synchronized int getLastTick() {
        return this.lastTick;
    }

    public final synchronized long getPosition() {
        return this.currentTick;
    }

    public final synchronized MidiEvent getCurrentEvent() {
        return this.currentNote;
    }

    public final synchronized void setLookAhead(int ms) {
        lookAheadMs = ms;
    }

    public final synchronized void setListeners(ProgressListener progressListener, NoteListener chordListener) {
        this.progressListener = progressListener;
        this.chordListener = chordListener;
    }

    public final synchronized void setCompletionListener(MidiPlayer.CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Clear calculated values for the player.
     */
    private synchronized void clearState() {
        nearestTick = 999_999;                              //For calculating position
        seekEvent = null;
        prevTick = 0;
        prevPrevTick = 0;
        startTick = initialPosition;
        endTick = initialPosition;
        loopOffset = 0;
    }

    public final synchronized void restart() {
        stopped = false;
        this.clearState();
        // seekStart must follow clearState, which nulls seekEvent; in the other order playLoop
        // would find no event and return at once.
        this.seekStart();
        // The completion listener is called here, before the walk begins, not when it ends.
        this.notifyComplete();
        if (song.getTrack(trackFilter) != null) {
            this.playLoop();
        }
        stopped = true;
    }

    /**
     * Walks the events from the seek position and reports the notes
     * that fall into the visible time window.
     */
    private synchronized void playLoop() {
        String notes = null;
        // The loop leaves only through its returns: when the event chain runs out or when an event
        // starts past the window.
        while (!this.paused)
        {
            ArrayList<Integer> noteList;
            noteList = new ArrayList<Integer>();
            if (seekEvent == null) {
                return;
            }
            // A note-on ends where its paired event starts; without a pair, its end equals its
            // start and the note has no width.
            int eventStart = (int) (seekEvent.startOffset);
            int eventEnd = (int) (seekEvent.startOffset);
            if (seekEvent.pairedEvent != null) {
                eventEnd = (int) (seekEvent.pairedEvent.startOffset);
            }
            try {
                // The cast applies to the microsecond value before the division, so the tick
                // becomes whole milliseconds. If the conversion throws, startTick and endTick keep
                // the previous pass's values.
                startTick = (int) song.ticksToMicros(null, 0L, eventStart) / 1000;
                endTick = (int) song.ticksToMicros(null, 0L, eventEnd) / 1000;
            } catch (Exception ex) {
                Logger.getLogger(MidiPlayerView.class.getName()).log(Level.SEVERE, null, ex);
            }
            // These are percent positions within the window. Start 1500, loopOffset 1000,
            // lookAheadMs 5000 and playbackRate 1 give hpos 10.0.
            double hpos = (startTick - loopOffset) * 100.0 / lookAheadMs * song.playbackRate;
            double hend = (endTick - loopOffset) * 100.0 / lookAheadMs * song.playbackRate;
            double hwid = (endTick - startTick) * 100.0 / lookAheadMs * song.playbackRate;
            // A note that started before the window and still sounds at loopOffset lowers
            // nearestTick.
            if ((startTick < loopOffset) && (endTick > loopOffset) && (startTick < nearestTick)) {
                nearestTick = startTick;
            }
            //Remember the nearest note BEFORE current time:
            if ((startTick < nearestTick) && (endTick < loopOffset) && (startEvent != seekEvent)) {
                startEvent = seekEvent;
            }

            //Stop once the event lies beyond the visible time window:
            if ((startTick - loopOffset) > (lookAheadMs / song.playbackRate)) {
                // The window ends lookAheadMs / playbackRate after loopOffset.
                return;
            }
            //Skip finished events, non-NoteOn events and notes of other channels:
            if (((endTick - loopOffset) < 0L) && ((startTick - loopOffset) < 0L) || (seekEvent.eventType != 0x9)
                    || ((song.getMidiFormatType() != 0) || (seekEvent.channel != channelFilter)) && (song.getMidiFormatType() != 1)) {
                // In the skip test above, && binds tighter than ||. Notes that start and end
                // before loopOffset are skipped, and so are non-Note-On events. In format 1 no
                // channel test applies; in format 0, only notes on channelFilter pass.
                seekEvent = seekEvent.next;
                if (seekEvent != null) {
                    prevTick = eventStart;
                }
                continue;
            }
            // Each event is reported only on a pass where its start equals prevTick. A note-on at
            // tick 480 after prevTick 0 first takes the path at the end of the loop, which sets
            // prevTick to 480 without advancing, and is reported on the next pass.
            if (eventStart == prevTick) {
                // Zero-width notes are left out, but notifyProgress is still called with an empty
                // list.
                if ((endTick != startTick) && (seekEvent.eventType == 0x9)) {
                    noteList.add(seekEvent.noteNumber);
                }
                for (int i = 0; i < noteList.size(); ++i) {
                    if (notes == null) {
                        notes = noteList.get(i).toString();
                    } else {
                        notes = notes + ", " + noteList.get(i);
                    }
                }
                notifyProgress(noteList, hpos, hend, hwid);
                if ((startTick < this.loopOffset) && (endTick > this.loopOffset) && (startTick < nearestTick)) {
                    nearestTick = startTick;
                }
                if ((startTick < nearestTick) && (endTick < this.loopOffset)) {
                    startEvent = seekEvent;
                }
                prevPrevTick = prevTick;
                prevTick = eventStart;
                seekEvent = seekEvent.next;
                continue;
            }
            prevPrevTick = prevTick;
            prevTick = eventStart;
        }
    }

    private synchronized void seekStart() {
        // Only a playing sequenceType 1 song seeks from startEvent, or from event 0, with the
        // song's current position as the window start. Otherwise the walk starts at currentNote,
        // and its own start time in milliseconds becomes loopOffset.
        if (((song != null) && (song.sequenceType == 1)) && (song.isPlaying())) {
            if (startEvent == null) {//rewind
                seekEvent = song.getTrack(trackFilter) == null ? null : song.getTrack(trackFilter).getEvent(0);
            } else {
                seekEvent = startEvent;
            }
            loopOffset = song.getCurrentPosition();
        } else {
            seekEvent = currentNote;
            if ((seekEvent != null) && (song != null)) {
                try {
                    this.loopOffset = song.ticksToMicros(null, 0, seekEvent.startOffset) / 1000;
                } catch (Exception ex) {
                    Logger.getLogger(MidiPlayerView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    //////////////////////////////////////////////////////
    // Listener callbacks (UI decides how/when to use them)
    //////////////////////////////////////////////////////

    public interface NoteListener {
        void onNotes(ArrayList<Integer> midiNotes);
    }

    public interface ProgressListener {
        void onProgress(ArrayList<Integer> midiNotes, double hpos, double hend, double hwid);
    }

    public interface CompletionListener {
        void onComplete();
    }


    /////////////////////////////
    // Listener implementations
    /////////////////////////////

    private MidiPlayer.ProgressListener progressListener;

    private MidiPlayer.NoteListener chordListener;

    private MidiPlayer.CompletionListener completionListener;

    /**
     * Notify listener of the notes in the visible window.
     */
    private synchronized void notifyProgress(ArrayList<Integer> midiNotes, double hpos, double hend, double hwid) {

        if (progressListener != null) {
            progressListener.onProgress(midiNotes, hpos, hend, hwid);
        }
    }

    private synchronized void notifyComplete() {
        if (this.completionListener != null) {
            this.completionListener.onComplete();
        }
    }

    private synchronized void notifyNotes(ArrayList<Integer> midiNotes) {
        if (chordListener != null) {
            chordListener.onNotes(midiNotes);
        }
    }

    /**
     * With note-ons at ticks 0, 0 and 480 and currentTick 0, a call gathers the first two notes
     * and meets the third. It then reports the two, sets lastTick to 0 and currentTick to 480, and
     * returns with currentNote still on the third, so the next call starts that group.
     */
    public final synchronized void collectChordNotes() {
        ArrayList<Integer> midiNotes = new ArrayList<Integer>();
        if (this.song.getTrack(this.trackFilter) != null) {
            while (this.currentNote != null) {
                if (this.currentNote.eventType == 9) {     //Note On:
                    if ((this.currentNote.startOffset == this.currentTick)) {       //Same start time
                        // Read as: format 0 and the channel matches, or format 1.
                        if ((this.song.getMidiFormatType() == 0) && (this.currentNote.channel == this.channelFilter) || (this.song.getMidiFormatType() == 1)) {
                            midiNotes.add(this.currentNote.noteNumber);
                        }
                        this.lastTick = currentTick;
                        this.currentTick = this.currentNote.startOffset;
                        this.currentNote = this.currentNote.next;
                    } else {
                        // A later start tick closes the group; currentNote is left on this event
                        // so it begins the next call's group.
                        notifyNotes(midiNotes);
                        this.lastTick = currentTick;
                        this.currentTick = this.currentNote.startOffset;
                        return;
                    }
                } else {  //If NOT NoteOn
                    // Other event types are passed over, but currentTick follows them, so a
                    // note-on at the same tick as a skipped event still joins the group.
                    this.currentNote = this.currentNote.next;
                    if (this.currentNote != null) {
                        this.currentTick = this.currentNote.startOffset;
                    }
                }
            }
            // Reached when the chain ends; the listener is called even when the list is empty.
            notifyNotes(midiNotes);
        }
    }//collectChordNotes


}
