package com.soltevo.android.midi;

import com.soltevo.android.midi.config.DebugFlags;

import java.util.ArrayList;

/**
 * TrackEventMonitor
 * <p>
 * This class monitors MIDI events for a single track.
 * It waits according to the MIDI file timing and provides callbacks
 * to notify listeners when Note-On and Note-Off events of the followed channel occur.
 *
 * <p><b>Notes:</b></p>
 * <ul>
 *     <li>Designed for use with {@link MidiPlayer2}.</li>
 *     <li>The background thread runs {@link #monitorEvents()}.</li>
 * </ul>
 */

public class TrackEventMonitor {

    /** Reference to parent player */
    private MidiPlayer2 song;

    /** Track name */
    private String trackName = "";

    /** Track number */
    private int trackNumber;

    /** Channel followed on this track */
    private int channel;

    /** Ticks per quarter times 500000 */
    private long lastDelay;

    /** Monitoring thread */
    Thread monitorThread;

    /** Accumulated wait time */
    int waitedMicros;

    /** Time at which the next event is due */
    long dueMicros;

    /** Remaining sleep time */
    long sleepMicros;

    private int pendingCount = 0;

    /** Delta time of the current event */
    private long deltaTicks;

    /** Current player position */
    private long playerPosition;

    /** Elapsed ticks */
    long elapsedTicks;

    /** Wait time of the current event */
    private long waitMicros;

    /** Difference between due time and player position */
    private long leadMicros;

    /** Set when monitoring should stop */
    private boolean stopped = true;

    /** Tempo */
    double tempo = 120_000;

    /** Start offset taken from the debug settings */
    private long startOffset = DebugFlags.startDelay;

    /** Event index */
    private int eventIndex;

    /** Bytes written to the event buffer */
    private int bufferLength;

    /** Current event */
    private MidiEvent currentEvent;

    /**
     * Stops monitoring and wakes the waiting thread.
     */
    public void stop() {
        // monitorEvents loops while stopped is false, and processEvents
        // returns once it sees true.
        stopped = true;
        // notifyAll needs the monitor held. It ends a pending wait, so the stop is seen without
        // sleeping out the delay.
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Ends a pending wait early without stopping the loop.
     */
    public void wake() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    /** Accumulated label length */
    int lyricsOffset = 0;

    /** Last accumulated label length */
    int lastLyricsOffset = 0;

    /** Notes ON callback */
    NoteOnListener noteOnListener;

    /** Notes OFF callback */
    NoteOffListener noteOffListener;

    public String TAG = TrackEventMonitor.class.getName();

    TrackEventMonitor(MidiPlayer2 song, String trackName, int trackNum, int channelNum) {
        this.song = song;
        this.trackName = trackName;
        this.trackNumber = trackNum;
        this.channel = channelNum;
        // For example, 480 ticks per quarter gives 240,000,000.
        this.lastDelay = (song.ticksPerQuarter * 500_000L);
        // The thread is created here but not started; its owner starts monitorThread.
        monitorThread = new Thread(new Runnable(){
            @Override
            public void run() {
                String msg = "Starting event listener thread for track: " + trackNumber;
                monitorEvents();
            }
        });
        TAG = TAG + ":" + trackName;
    }

    /**
     * monitorEvents
     * <p>
     * Steps through this track, waits until
     * each event group is due and reports its
     * notes to the noteOnListener and noteOffListener.
     * <p>
     * When the last event for the track
     * is reached, or monitoring is stopped, the method exits.
     */
    public final void monitorEvents() {
        playerPosition = 0;
        // Scaled by 1000 to match playerPosition * 1000 in processEvents, so a startDelay of 2
        // gives 2000.
        dueMicros = startOffset * 1000;
        waitedMicros = 0;
        leadMicros = 0;
        sleepMicros = 0;
        eventIndex = 0;
        // Resetting to false here overrides any earlier stop(), so a stop only takes effect once
        // this line has run.
        stopped = false;
        String msg = "Started Event Monitor on track: " + this.trackNumber;
        // The lock is held for the whole walk. wait() inside releases it, so stop() and wake() can
        // notify.
        synchronized(this) {
            while (!stopped) {
                currentEvent = song.getTrack(this.trackNumber).getEvent(eventIndex);
                // A null event ends the walk, and with it the thread.
                if (currentEvent == null) {
                    break;
                }
                //Continue:
                processEvents();
                eventIndex =  eventIndex + 1;
            }
        }
    }


    private void processEvents() {
        deltaTicks = currentEvent.deltaTime;
        bufferLength = 0;
        // Each reported note takes 3 bytes, so the buffer holds 50 note events.
        byte[] buffer = new byte[150];
        ArrayList<Integer> newNotesList = new ArrayList<>();
        ArrayList<Integer> offNotesList = new ArrayList<>();
        // Walk the linked events while the buffer limit is not reached.

        MidiEvent event;
            /*
            We are only interested in NoteOn and NoteOff
            for the selected channel.
             */
        for (event = currentEvent; event != null && bufferLength < buffer.length; event = event.nextAtSameTick) {
                /*
                Wait while the current event is an end-of-track meta event:
                 */
            waitAtEndOfTrack();
            // Checked after each possible wait, so a stop takes effect in the middle of a group.
            if (stopped) {
                return;
            }
            if (event.channel == channel) {
                // A Note On with velocity 0 counts as a Note Off in the branch below. The status
                // byte joins type and channel, so type 9 on channel 3 gives 0x93.
                if ((event.eventType == 0x09) && (event.velocity != 0)) {
                        /*
                        Add the event to the buffer and
                        note its number as an on-note.
                         */
                    buffer[bufferLength++] = (byte) ((event.eventType << 4) | event.channel);
                    buffer[bufferLength++] = (byte) event.noteNumber;
                    buffer[bufferLength++] = (byte) event.velocity;
                    newNotesList.add(event.noteNumber);

                }
                else if ((event.eventType == 0x08) || (event.eventType == 0x09 && event.velocity == 0)) {
                        /*
                        Add the event to the buffer and
                        note its number as an off-note.
                         */
                    buffer[bufferLength++] = (byte) ((event.eventType << 4) | event.channel);
                    buffer[bufferLength++] = (byte) event.noteNumber;
                    buffer[bufferLength++] = (byte) event.velocity;
                    offNotesList.add(event.noteNumber);
                }
            }
            // Tempo meta events (0x51) are passed over. Only meta 0x05 or text events with a
            // linked label add that label's length to lyricsOffset.
            if ((event.eventType != 0xFF) || (event.metaEventType != 0x51)) {    //Not a tempo event
                if (event.eventType == 0xFF && (event.isLyric() || event.isText())) {    //Meta event 0x05 or text event
                    if (event.labelIndex >= 0) {
                        //Add the length of the linked label:
                        lyricsOffset = lyricsOffset + song.getTrack(this.trackNumber).labels[event.labelIndex].length();
                    }
                }
            }
        }
        // elapsedTicks accumulates delta ticks. ticksToMicros gets the span of this event, from
        // before to after adding it.
        elapsedTicks = elapsedTicks + deltaTicks;
        try {
            // If this throws, waitMicros keeps the previous event's value.
            waitMicros = song.ticksToMicros(this, elapsedTicks - deltaTicks, elapsedTicks);
        }
        catch(Exception e) {
        }
        waitedMicros = (int) (waitedMicros + waitMicros);
            /*
            Calculate the amount of sleep time before the next event.
            */
        if (song != null) {
            if (song.isPlaying())
                playerPosition = song.getCurrentPosition();
        }
        // This is the due time minus the player position, both scaled by 1000. It is negative when
        // the track is behind.
        leadMicros = (dueMicros - (playerPosition * 1000));
        sleepMicros = waitMicros + (leadMicros);
        // A late track does not wait at all.
        if (sleepMicros < 0) {
            sleepMicros = 0;
        }
        /*
        Sleep for the required duration:
         */
        if (sleepMicros > 0) {
            try {
                String msg = "Track: " + trackNumber + ", Waiting for next Note, sleepTime = " + sleepMicros;
                // wait releases the lock. sleepMicros is split into milliseconds and nanoseconds,
                // so 2500 gives wait(2, 500). An interrupt is ignored and handling goes on.
                wait(sleepMicros / 1000, (int) (sleepMicros) % 1000);
            } catch (InterruptedException e) {
            }
        }

        // Only the player's current track reports, and only when the group held a note. Both
        // listeners are then called, even if one list is empty.
        if ((song.currentTrack == trackNumber) && ((offNotesList.size() > 0) || (newNotesList.size() > 0))) {
            if (noteOnListener != null) {
                noteOnListener.onNotes(newNotesList);
            }
            if (noteOffListener != null) {
                noteOffListener.onNotes(offNotesList);
            }
        }
        lastLyricsOffset = lyricsOffset;
        //Ready to deal with next note:
        dueMicros = dueMicros + waitMicros;
    }

    private void waitAtEndOfTrack() {
        // Polls every 50 ms while not stopped and the current event is meta 0x2F, the SMF
        // end-of-track type. notifyAll ends a poll early, and an interrupt ends the loop. It tests
        // currentEvent, not the event being walked.
        while (!stopped && currentEvent.eventType == 0xFF && currentEvent.metaEventType == 0x2F) {
            try {
                wait(50);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    // Listener interfaces for note notification (fired at ON/OFF)
    public interface NoteOffListener {
        void onNotes(ArrayList<Integer> notes);
    }

    public interface NoteOnListener {
        void onNotes(ArrayList<Integer> notes);
    }
}
