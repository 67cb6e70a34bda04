/*
 * Draws an on-screen piano over a MIDI player and turns touches into sounding keys and a running
 * score. onViewReady builds the shared NoteKeyboard in state once and, when listeners are enabled,
 * routes the sequencer's progress, completion and chord callbacks into state's pending and active
 * note maps. Perform-mode touches pass from onTouch through a chain of ordered threads into
 * handleTouch, processPointer and handleNoteEvent. These update state's key flags, consume
 * matching pending notes and score each press, and onDraw paints keys, notes, scale name and chord
 * text from that same state. Most methods use state without a null check, so onViewReady must run
 * before touches, refresh, setSynthVolume or the range queries.
 */
package com.soltevo.android.pi.lib;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.soltevo.android.midi.ChordNamer;
import com.soltevo.android.midi.MidiEventInfo;
import com.soltevo.android.midi.MidiPlayer;
import com.soltevo.android.midi.MidiPlayer2;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.pi.ui.PianoActivity;
import com.soltevo.android.utils.CanvasDrawer;
import com.soltevo.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Screen keyboard view: mode 2 (performing) scores touches against pending notes from the
 * sequencer, mode 3 (practicing) plays keys freely. Touches become note indexes counted from
 * state.rootNote.
 */
public class PianoView extends MidiPlayerView implements View.OnTouchListener {

    public static final String TAG = "com.soltevo.android.pi.lib.g";

    /** Flag indicating multi-touch support (API 5+) */
    boolean multiTouchSupported = Integer.parseInt(Build.VERSION.SDK) >= 5;

    /**
     * Shared keyboard model; it is null until onViewReady builds it, and many methods here
     * dereference it without checking.
     */
    public NoteKeyboard state;

    /** Number of octaves to play, read from the preferences */
    public double playOctaves = 0.0;

    /** Octave offset for display */
    public int octaveOffset = 1;

    /** Current mode: 2 while performing, 3 while practicing */
    public int mode = 2;

    public boolean autoPlay = false;

    /** Practice counters, cleared together by resetState. */
    public int loopCount, noteCounter, correctCount, wrongCount, streakCount;

    /** Whether left-hand notes are marked, read from the preferences. */
    public boolean indicateLeftHand;

    /** Chord names of the song and of the user's keys, as last drawn. */
    public String chordText, userChordText;

    /** Keyboard background colour and the height the keyboard draws in. */
    public int backgroundColor, drawHeight;

    /**
     * Set on the last finger's ACTION_UP and cleared on any press.
     */
    private boolean touchReleased;

    private final Object lock = new Object();

    /** The thread of the last perform-mode touch. */
    private Thread touchThread;

    /** Flag for first note after touch release */
    private boolean pendingFirstNote = true;

    /**
     * Must be assigned before use: invalidateKeys and the welcome-screen path of handleTouch call
     * redraw on it directly.
     */
    public PianoSurfaceView overlayView = null;

    /**
     * setSoundEnabled forwards to drawFrame on this field, so it must be set before startPractice,
     * startLesson or a welcome-screen touch.
     */
    public KeyboardRefreshView overlayRenderer = null;

    /** Whether the assisted keyboard layout is used */
    public boolean assistedKeyboard = true;

    /**
     * Kept with the PianoActivity type for its toolbar, text flags and chord text view.
     */
    public final PianoActivity pianoActivity;

    /**
     * The assisted-layout preference is read only here, and pixelToNote consults the field on
     * every touch, so a changed preference takes effect only for a new view or when the field is
     * set again.
     */
    public PianoView(PianoActivity activity, String str, Handler handler, String label) {
        super(activity, str, handler, label);
        this.pianoActivity = activity;
        assistedKeyboard = PianoPreferences.isAssistedKeyboard(activity);
    }

    /**
     * The keyboard is built only once; later calls only re-read the octave preference. It holds
     * playOctaves times DEFAULT_KEYS_PER_OCTAVE keys and starts (4 + octaveOffset) octaves' worth
     * of keys up, so five octaves with the default offset of 1.
     */
    @Override
    public final void onViewReady() {
        playOctaves = PianoPreferences.getPlayOctaves(activity);
        if (state == null) {
            // The key count is the product cast to int, so a fractional octave setting is
            // truncated, not rounded.
            state = new NoteKeyboard(this,
                    (int) (playOctaves * PianoConfig.DEFAULT_KEYS_PER_OCTAVE),
                    PianoConfig.DEFAULT_KEYS_PER_OCTAVE * 4 + octaveOffset * PianoConfig.DEFAULT_KEYS_PER_OCTAVE);
            // Without a sequencer, the listeners and the playback controller are skipped entirely.
            // Because state is already non-null at this point, later calls will not retry this
            // block.
            if (getMidiSequencer() != null) {
                if (useListeners) {
                    // Each progress callback delivers the note numbers at one position d, plus two
                    // more values, d2 and d3, that go unchanged into every Note built for that
                    // position.
                    midiSequencer.progressListener = new MidiPlayer.ProgressListener() {
                        @Override
                        public final void onProgress(ArrayList<Integer> list, double d, double d2, double d3) {
                            NoteKeyboard chordState = state;
                            // Notes that arrive before the map exists are dropped, not queued.
                            if (chordState.namedNotes != null) {
                                // The position is read only while the player is in state 1 and
                                // playing. Both its result and any exception message are
                                // discarded, so this block has no effect on the notes added below.
                                if (chordState.owner.getMidiSequencer() != null
                                        && chordState.owner.getMidiSequencer().playerState == 1
                                        && chordState.owner.getMidiSequencer().isPlaying()) {
                                    try {
                                        chordState.owner.getMidiSequencer().getCurrentPosition();
                                    } catch (Exception e) {
                                        new StringBuilder("addIncomingNotes:Exception ").append(e.getMessage());
                                    }
                                }
                                for (int i = 0; i < list.size(); i++) {
                                    int value = list.get(i);
                                    // Key is pitch plus time, so note 60 at 1.5 is "60:1.5".
                                    // Repeated callbacks for the same position add nothing, and
                                    // the view is marked dirty only when a new note arrives.
                                    if (!chordState.namedNotes.containsKey(value + ":" + d)) {
                                        chordState.namedNotes.put(value + ":" + d, new Note(value, d, chordState, d2, d3));
                                        chordState.markDirty();
                                    }
                                }
                            }
                        }
                    };
                    midiSequencer.completionListener = new MidiPlayer.CompletionListener() {
                        @Override
                        public final void onComplete() {
                            // When playback completes, every pending note is dropped so none stays
                            // on screen.
                            state.namedNotes.clear();
                        }
                    };
                    // Chord notes from the sequencer take the same path as direct onNoteOn calls,
                    // ending in state.addNotes.
                    midiSequencer.chordListener = new MidiPlayer.NoteListener() {
                        @Override
                        public final void onNotes(ArrayList<Integer> list) {
                            onNoteOn(list);
                        }
                    };
                }
                // A new MidiPlayer wraps the sequencer and receives whatever listener fields the
                // sequencer holds now, the ones set above only when useListeners is true.
                MidiPlayer2 midiPlayer = getMidiSequencer();
                // Built once, together with state. The controller takes the sequencer's channel
                // and track as they are at this moment.
                midiPlayer.playbackController = new MidiPlayer(midiPlayer);
                midiPlayer.playbackController.setChannelFilter(midiPlayer.currentChannel);
                midiPlayer.playbackController.setTrackFilter(midiPlayer.currentTrack);
                midiPlayer.playbackController.setListeners(midiPlayer.progressListener, midiPlayer.chordListener);
                midiPlayer.playbackController.setCompletionListener(midiPlayer.completionListener);
            }
        }
    }

    public final void refresh() {
        if (getMidiSequencer() != null) {
            // The look-ahead preference is re-applied on every refresh, before the note range is
            // recomputed, so a changed setting is picked up each time.
            getMidiSequencer().setLookAhead(PianoPreferences.getLookAheadTime(activity));
            // Rounds the first note down to an octave start: 62 / 12 = 5, so rootNote becomes 60.
            int firstNote = getMidiSequencer().getFirstNote();
            int noteOffset = firstNote / 12;
            int rootNote = noteOffset * 12;
            state.rootNote = rootNote;
        }
        // Runs even without a sequencer, so prepare must have created state first.
        state.updateNoteRange();
    }

    @Override
    public final void onNoteOn(ArrayList<Integer> incomingNotes) {
        // Delegates straight to state, which must exist; onNoteOff passes the same kind of list to
        // removeNotes.
        state.addNotes(incomingNotes);
    }

    @Override
    public final void onNoteOff(ArrayList<Integer> incomingNotes) {
        state.removeNotes(incomingNotes);
    }

    public final void invalidateKeys() {
        // Requires overlayView to have been assigned, since it is used unchecked.
        overlayView.redraw();
    }

    /**
     * The pending-notes map itself is the lock; it is null until prepare runs.
     */
    @Override
    public Object getReadyNotesHashLock() {
        if (state != null)
            return state.namedNotes;
        else
            return null;
    }

    @Override
    public final void onDraw(CanvasDrawer drawer) {
        // Before onViewReady there is no keyboard, so the frame is left empty.
        if (state == null)
            return;
        NoteKeyboard noteKeyboard = state;
        // Cleared every frame; drawing sets them again, and isPending and isComplete read them.
        noteKeyboard.aboveRange = false;
        noteKeyboard.belowRange = false;
        // While the welcome flag is set, pressed keys are not painted; held and pending notes
        // below still are.
        if (!AppConfig.showWelcomeFlag) {
            noteKeyboard.drawPressedWhiteKeys(drawer);
            noteKeyboard.drawPressedBlackKeys(drawer);
        }
        // Both nanoTime readings are discarded, so they have no effect on drawing.
        System.nanoTime();
        // Held keys are drawn only while the sequencer is absent or not actively playing.
        if (noteKeyboard.owner.getMidiSequencer() == null
                || noteKeyboard.owner.getMidiSequencer().playerState != 1
                || !noteKeyboard.owner.getMidiSequencer().isPlaying()) {
            // Held keys are drawn with the name stored in their Note and a true flag. Pending song
            // notes below get a name computed from rootNote and a false flag.
            Enumeration<Integer> activeNoteEnumerator = noteKeyboard.activeNotes.keys();
            while (activeNoteEnumerator.hasMoreElements()) {
                int globalNoteID = activeNoteEnumerator.nextElement();
                Note keyNote = noteKeyboard.activeNotes.get(globalNoteID);
                noteKeyboard.drawNote(drawer, keyNote, keyNote.name, true);
            }
        }
        // Pending notes are keyed by pitch and time, as the progress listener builds them, and
        // each is labelled by ChordNamer from its semitone offset and the current rootNote.
        Enumeration<String> keys = noteKeyboard.namedNotes.keys();
        while (keys.hasMoreElements()) {
            String name = keys.nextElement();
            Note readyNote = noteKeyboard.namedNotes.get(name);
            // An entry can be gone by the time it is fetched; such keys are skipped.
            if (readyNote != null)
                noteKeyboard.drawNote(drawer, readyNote, ChordNamer.noteName(readyNote.semitoneOffset, noteKeyboard.rootNote), false);
        }
        // The scale name sits centred, raised from the bottom by the gap height and one label
        // line.
        if (noteKeyboard.scaleName != null && !noteKeyboard.scaleName.equals("")) {
            String scaleText = noteKeyboard.scaleName;
            // 0xff000000 | 0xff << 16 is 0xffff0000, which is opaque red in Android's ARGB colour
            // format.
            drawer.setColor(0xff000000 | 0xff << 16);
            drawer.setFont(noteKeyboard.scaleFont);
            int x = noteKeyboard.owner.viewWidth / 2;
            int y = noteKeyboard.owner.viewHeight;
            y -= noteKeyboard.gapHeight;
            y -= noteKeyboard.owner.paintCaption.getHeight();
            drawer.drawCenteredText(scaleText, x, y);
        }
        System.nanoTime();
        // userChordText is what ChordTextUpdater later puts on screen.
        if (pianoActivity.showRightText) {
            // Chord strings are recomputed every frame, but only for the side whose text is shown;
            // a hidden side keeps its last value.
            userChordText = noteKeyboard.getUserChordNotation();
            noteKeyboard.paintBackground(drawer);
        }
        if (pianoActivity.showLeftText) {
            // Sent on every frame while the left text is shown, even when the chord has not
            // changed.
            chordText = noteKeyboard.getChordNotation();
            // The left chord text reaches the UI as message 10015 under the key "chord_value".
            UiUtils.sendStringMessage(handler, 10015, "chord_value", chordText);
        }
    }

    @Override
    public final void drawContent(Canvas canvas) {
        // Clears to transparent first, so the previous frame does not show through.
        if (AppConfig.displayEnabled)
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The base class draws after the clear, so the clear never wipes what it paints.
        super.drawContent(canvas);
    }

    @Override
    public final void pausePlayback() {
        super.pausePlayback();
    }

    @Override
    public final void initialize() {
        super.initialize();
        getMidiSequencer();
        // Runs after super.initialize; if the keyboard does not exist yet, only indicateLeftHand
        // is loaded.
        loadSettings();
    }

    /**
     * Empties the held and pending note maps but leaves keyStates and the score as they are.
     */
    public final void reset() {
        if (state != null) {
            state.activeNotes.clear();
            state.namedNotes.clear();
        }
    }

    @Override
    public final void resetScore() {
        super.resetScore();
        // The score is zeroed after the base reset runs, whatever value the base class left in it.
        score = 0;
    }

    /**
     * Apart from the finishing check, its only action is a getMidiSequencer call in perform mode
     * when the player is not in state 1.
     */
    public final void checkSequencerState() {
        if (activity.isFinishing())
            return;
        if ((mode != 2 || getMidiSequencer() == null || getMidiSequencer().playerState != 1)) {
            if (mode == 2 && getMidiSequencer() != null) {
                getMidiSequencer();
            }
        }
    }

    @Override
    public final void stopPlayback() {
        super.stopPlayback();
        checkSequencerState();
    }

    public final void resetState() {
        // Acts only when playbackMode is 0: stops, then zeroes every counter.
        if (playbackMode == 0) {
            // stopPlayback also runs checkSequencerState before the counters are cleared.
            stopPlayback();
            lastPlayIndex = -1;
            loopCount = 0;
            noteCounter = 0;
            correctCount = 0;
            wrongCount = 0;
            streakCount = 0;
            score = 0;
        }
    }

    @Override
    public final void startPlaybackNow() {
        super.startPlaybackNow();
        score = 0;
        // Volume is applied only in perform mode, where a sequencer is expected to exist.
        if (mode == 2) {
            // Both channels get the same stored MIDI volume, so left and right stay balanced.
            float midiVolume = PreferenceHelper.getMidiVolume(activity);
            getMidiSequencer().setVolume(midiVolume, midiVolume);
        }
        checkSequencerState();
    }

    /**
     * Clears only the score, whereas resetScore also runs the base class reset.
     */
    public final void resetHits() {
        score = 0;
    }

    public final void playAudio() {
        NoteKeyboard noteKeyboard = state;
        // A null keyboard or player also raises inside the try, so every failure ends here.
        try {
            // The answer from isPlaying is not used; the player is always rewound to 0 before
            // start, so each call replays from the beginning.
            noteKeyboard.midiPlayer.isPlaying();
            noteKeyboard.midiPlayer.seekTo(0);
            noteKeyboard.midiPlayer.start();
        } catch (Exception e2) {
            new StringBuilder("Error while playing: ").append(e2.getMessage());
        }
    }

    @Override
    public void setCurrentChannelIndex(int index) {
        // Forwards to the sequencer without a null check, so a sequencer must exist.
        getMidiSequencer().setChannel(index);
    }

    /**
     * Track mode 1 asks the UI (message 10014); 2 prefers the primary pair and falls back to the
     * secondary; 3 uses only the primary; 4 uses only the secondary. A negative index means that
     * pair is unavailable, and the sequencer is left as it was.
     */
    @Override
    public final void selectDefaultTrack() {
        // Both searches run before the mode is read, so every branch sees fresh values in
        // bestTrack, bestChannel, fallbackTrack and fallbackChannel.
        findMelodyTrack();
        findBestNoteTrack();
        if (PianoPreferences.getTrackMode(activity) == 1) {
            UiUtils.sendMessageType(handler, 10014);
        } else

        if (PianoPreferences.getTrackMode(activity) == 2) {
            if (bestTrack >= 0 && bestChannel >= 0) {
                getMidiSequencer().setTrack(bestTrack);
                getMidiSequencer().setChannel(bestChannel);
            } else
            if (fallbackTrack >= 0 && fallbackChannel >= 0) {
                getMidiSequencer().setTrack(fallbackTrack);
                getMidiSequencer().setChannel(fallbackChannel);
            }
        } else if (PianoPreferences.getTrackMode(activity) == 3) {
            if (bestTrack >= 0 && bestChannel >= 0) {
                getMidiSequencer().setTrack(bestTrack);
                getMidiSequencer().setChannel(bestChannel);
            }
        } else if (PianoPreferences.getTrackMode(activity) == 4) {
            if (fallbackTrack >= 0 && fallbackChannel >= 0) {
                getMidiSequencer().setTrack(fallbackTrack);
                getMidiSequencer().setChannel(fallbackChannel);
            }
        }
    }

    @Override
    public final void updatePlayback() {
        if (getMidiSequencer() == null)
            return;
        // Any int modulo 1 is 0, so the base update runs on every call; the toggle below does not
        // gate it.
        if (getMidiSequencer().tickCounter % 1 == 0) {
            super.updatePlayback();
        }
        // Starting from 0 or 1, tickCounter toggles between the two on every call.
        if (getMidiSequencer().tickCounter == 1)
            getMidiSequencer().tickCounter = 0;
        else
            getMidiSequencer().tickCounter = getMidiSequencer().tickCounter + 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!pianoActivity.initialized)
            return false;
        float y = event.getY();
        int touchY = getHeight();
        // The split is half the view height, so on a 600-pixel-tall view a touch above y 300
        // counts as the upper half.
        int i = touchY / 2;
        // A touch in the upper half of the view hides and then shows the toolbar.
        if (y < i) {
            pianoActivity.hideToolbar();
            pianoActivity.showToolbar();
        }
        // Only perform mode starts a touch thread; in any other mode this listener only handles
        // the toolbar.
        if (mode == 2) {
            // The event is copied because Android recycles the original after dispatch.
            // Perform-mode touches run on their own top-priority thread, and handleTouch is
            // synchronized so these threads run one at a time. Each thread waits for the one of
            // the touch before it, so a release is never handled before its press. Returning false
            // leaves the event unconsumed.
            final MotionEvent event2 = MotionEvent.obtain(event);
            final Thread previous = touchThread;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt during the wait is ignored, and the touch is still handled.
                        if (previous != null) previous.join();
                    } catch (InterruptedException e) {
                    }
                    handleTouch(event2);
                }
            });
            touchThread = thread;
            // Priority 10 is Thread.MAX_PRIORITY.
            thread.setPriority(10);
            thread.start();
        }
        return false;
    }

    public final void onDetach() {
    }

    /**
     * Processes every pointer of the touch event and refreshes the display when a key changed.
     */
    public final synchronized void handleTouch(MotionEvent event) {
        // Without multi-touch, only the first pointer is examined.
        int touchCount = 1;
        if (multiTouchSupported) {
            touchCount = event.getPointerCount();
        }
        boolean touched = false;
        for (int touchIdx = 0; touchIdx < touchCount; touchIdx++) {
            // Every pointer is processed even after one reports a change, so all keys are updated
            // before the single redraw below.
            if (processPointer(event, touchIdx)) {
                touched = true;
            }
        }
        if (touched) {
            // On the welcome screen a touch turns sound off, or redraws input if sound is already
            // off.
            if (AppConfig.showWelcomeFlag) {
                if (AppConfig.soundEnabled) {
                    setSoundEnabled(false);
                } else {
                    overlayView.redraw();
                }
            } else {
                // One refresh covers every pointer of this event.
                refreshFrame();
            }
        }
    }

    /** Step mode: all notes of the current chord are played, so the next chord is shown. */
    public final void onNotePlayed() {
        // The frame is refreshed even when there is no sequencer; handleNoteEvent calls this once
        // the pending notes are used up.
        if (getMidiSequencer() != null) getMidiSequencer().collectChordNotes();
        refreshFrame();
    }

    /** Shows the song's notes again for the current keyboard range. */
    public final void syncPlayer() {
        if (getMidiSequencer() != null) getMidiSequencer().restartController();
        refreshFrame();
    }

    /** Reloads the key sounds after the keyboard range moved. */
    public final void reloadKeySounds(boolean refreshCache) {
        // Does nothing before the keyboard exists.
        if (state != null) state.reloadPlayers(refreshCache);
    }

    /** Practice starts with no pending notes and a cleared score. */
    public final void beginPractice() {
        // reset empties the note maps first; resetScore then runs the base reset and zeroes the
        // score.
        reset();
        resetScore();
    }

    /** Step by step: the song waits until the notes of each chord are played. */
    public final void beginSteps() {
        // The flag is global in AppConfig, and nothing in this class clears it; handleNoteEvent
        // reads it to decide when to call onNotePlayed.
        AppConfig.stepMode = true;
        if (getMidiSequencer() != null) getMidiSequencer().collectChordNotes();
    }

    public final void stopKeys() {
        if (state != null) state.stopAllNotes();
    }

    public int getTotalChannelNotes() {
        // Needs both a sequencer and a current event; either one missing throws.
        return getMidiSequencer().currentEvent().noteCount;
    }

    public final void setSoundEnabled(boolean enable) {
        // The flag goes straight to drawFrame; handleTouch passes false on the welcome screen to
        // turn sound off.
        overlayRenderer.drawFrame(enable);
    }

    /**
     * Returns true when the pointer changed a key. Any exception, including one before the
     * keyboard exists, reports no change.
     */
    private boolean processPointer(MotionEvent event, int index) {
        boolean changed = false;
        try {
            int x = 0;
            int y = 0;
            if (multiTouchSupported) {
                x = (int) event.getX(index);
                y = (int) event.getY(index);
            } else {
                x = (int) event.getX();
                y = (int) event.getY();
            }
            // Pressure is taken from the first pointer and used for every pointer.
            float rawPressure = event.getPressure();
            // Computed before the action is known, but only the POINTER_UP branch uses it.
            int keyIndex = pixelToNote(x, y);
            // Masking with 255 strips the pointer index bits. Moves apply to every pointer;
            // POINTER_DOWN and POINTER_UP apply only to the pointer named by the action index.
            if ((event.getAction() & 255) == MotionEvent.ACTION_MOVE) {
                if (state == null) {
                    return false;
                }
                // A move passes false for started, so it can sound or release keys but never
                // scores, removes pending notes or clears them.
                return handleNoteEvent(x, y, index, rawPressure, false);

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN and ACTION_UP are compared unmasked, because the first and last
                // pointer always has action index 0, so no index bits are set.
                touchReleased = false;
                if (state == null) {
                    return false;
                }
                return handleNoteEvent(x, y, index, rawPressure, true);

            } else if ((event.getAction() & 255) == MotionEvent.ACTION_POINTER_DOWN && event.getActionIndex() == index) {
                touchReleased = false;
                if (state == null) {
                    return false;
                }
                return handleNoteEvent(x, y, index, rawPressure, true);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                touchReleased = true;
                pendingFirstNote = true;
                // The last finger lifting stops every note and re-arms the practice-mode clearing
                // on the next press.
                state.stopAllNotes();
                // Reported as a change so the frame is redrawn with every key up.
                changed = true;
            } else if ((event.getAction() & 255) == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == index) {
                // Reports whether the key was down before stopping it. A -1 index fails, and the
                // catch swallows it.
                changed = state.keyStates[keyIndex];
                try {
                    state.stopNote(keyIndex);
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            changed = false;
        }
        return changed;
    }

    @Override
    public final boolean isAboveRange() {
        // Reflects the flags from the last onDraw, which clears them at the start of each frame.
        return state.aboveRange;
    }

    @Override
    public final boolean isBelowRange() {
        return state.belowRange;
    }

    public final void startPractice() {
        mode = 3;
        // Practice uses a fixed tempo and one or two rows. defaultRootNote saves the previous rootNote
        // before rootNote becomes 24.
        waitIntervalMs = DebugFlags.PRACTICE_TEMPO;
        if (state != null) {
            NoteKeyboard chordState = state;
            int rowCount = PianoPreferences.isTwoRowsViewMode(chordState.owner.activity) ? 2 : 1;
            chordState.updateScale();
            chordState.setRowCount(rowCount);
            chordState.defaultRootNote = chordState.rootNote;
            // 24 is a multiple of 12, so the practice keyboard starts on an octave boundary, just
            // as refresh rounds the root it sets.
            chordState.rootNote = 24;
            // totalKeys is the product truncated to int.
            chordState.totalKeys = (int) (chordState.notesPerOctave * chordState.visibleOctaves);
            chordState.updateLayout();
        }
        refreshFrame();
        setSoundEnabled(true);
        // Practice sends message 5002 and startLesson sends 5001, so the handler can tell the two
        // modes apart.
        UiUtils.sendMessageType(handler, 5002);
    }

    public final void startLesson() {
        mode = 2;
        // Higher performance gives a lower value: 100 gives 30, 50 gives PERFORM_TEMPO_BASE / 2 +
        // 30, and 0 gives PERFORM_TEMPO_BASE + 30.
        waitIntervalMs = (int) (DebugFlags.PERFORM_TEMPO_BASE * (1.0 - PianoPreferences.getPerformance(activity) / 100.0) + 30.0);
        if (state != null) {
            state.resetLayout();
        }
        refreshFrame();
        setSoundEnabled(true);
        UiUtils.sendMessageType(handler, 5001);
    }

    public final void onLayout() {
    }

    /**
     * Uses state unchecked, so it needs onViewReady to have run.
     */
    @Override
    public void setSynthVolume(float f) {
        // Applied to the keyboard and also saved as a preference.
        state.setVolume(f);
        PreferenceHelper.setSynthVolume(pianoActivity, f);
    }

    public final void loadSettings() {
        indicateLeftHand = PianoPreferences.isIndicateLHNotes(activity);
        if (state != null) {
            NoteKeyboard chordState = state;
            // retrigger and sustainPedal select the press paths in handleNoteEvent; the second
            // setting is read through pianoActivity rather than activity.
            chordState.retrigger = PianoPreferences.isEnableEnhancedSynth(activity);
            chordState.sustainPedal = PianoPreferences.isEnableEnhancedSynth2(pianoActivity);
            chordState.showNoteNames = PianoPreferences.isShowMidiNums(activity);
        }
    }

    /**
     * Acts only when playback state is 0, 2 or 3. It removes pending notes matching the pressed
     * key; in chord mode this covers every octave of its pitch class below 108, so note 14 covers
     * 2, 14, ..., 98.
     */
    private void previewNote(int note) {
        if (getMidiSequencer() != null) {
            if (getMidiSequencer().playerState == 3 || getMidiSequencer().playerState == 0 || getMidiSequencer().playerState == 2) {
                if (note < 0)
                    return;
                ArrayList<Integer> notes = new ArrayList<Integer>();
                if (state.chordMode) {
                    for (int i = note % 12; i < 108; i += 12) {
                        // Each pitch is inserted at the front of one growing list, so every
                        // removeNotes call receives all octaves collected so far, not just the
                        // current one.
                        notes.add(0, i);
                        // An index of exactly 12 skips every removal, so for that key the loop
                        // only builds the list.
                        if (note != 12 && state.hasNote(i)) {
                            state.removeNotes(notes);
                        }
                    }
                } else {
                    // Outside chord mode the index is made absolute by adding rootNote, so with
                    // rootNote 48, index 5 removes note 53.
                    notes.add(state.rootNote + note);
                    if (state.hasNote(notes.get(0))) {
                        state.removeNotes(notes);
                    }
                }
            }
        }
    }

    /**
     * Returns whether a key changed. pendingNotes remembers, for each pointer, the key that
     * pointer holds.
     */
    private boolean handleNoteEvent(int x, int y, int pointerIndex, float rawPressure, boolean started) {
        int noteIndex = pixelToNote(x, y);
        if (noteIndex < 0 && noteIndex > state.visibleOctaves / state.rowCount * 12.0)
            return false;

        boolean released = false;
        // Pressure is adjusted per pointer; light touches at or below 0.5 play at 0.
        float pressure = clampPressure(rawPressure);
        // With sustain on and retrigger off, a finger sliding to another key, or off the keys,
        // releases its previous key.
        if (!state.retrigger && state.sustainPedal && (noteIndex != state.pendingNotes[pointerIndex] || noteIndex == -1)) {
            // A pointer with no remembered key holds -1, so nothing is stopped for it.
            if (state.pendingNotes[pointerIndex] >= 0) {
                // released records whether that key was down just before it is stopped.
                released = state.keyStates[state.pendingNotes[pointerIndex]];
                state.stopNote(state.pendingNotes[pointerIndex]);
                state.pendingNotes[pointerIndex] = -1;
            }
        }
        // Without retrigger, a key that is not down yet starts at the adjusted pressure and is
        // marked down.
        if (!state.retrigger && noteIndex >= 0 && noteIndex < state.keyStates.length && !state.keyStates[noteIndex]) {
            state.playNote(noteIndex, pressure);
            // The pointer now owns this key, so a later slide with sustain on can release it.
            state.pendingNotes[pointerIndex] = noteIndex;
            if (!state.keyStates[noteIndex]) {
                released = true;
            }
            state.keyStates[noteIndex] = true;
        } else if (state.retrigger && noteIndex >= 0) {
            // With retrigger on, the key only gets its sustained mark: no sound starts here and
            // keyStates is not set, so released stays as it was.
            if (!state.sustained[noteIndex]) {
                state.sustained[noteIndex] = true;
            }
        }
        // Scoring is called for moves too, but only presses count, and notify true makes
        // onScoreUpdate follow.
        scoreNote(noteIndex, started, true);
        // A new press consumes matching pending notes in perform mode. In practice mode, only the
        // first press after all fingers lifted clears the notes.
        if (started) {
            if (mode == 2) {
                previewNote(noteIndex);
            } else if (pendingFirstNote) {
                state.clearNotes();
                pendingFirstNote = false;
            }
        }
        if (getMidiSequencer() != null) {
            if (getMidiSequencer().playerState == 3 || getMidiSequencer().playerState == 0 || getMidiSequencer().playerState == 2) {
                // onNotePlayed fires only when no pending notes remain, a key changed, and
                // AppConfig.stepMode is set.
                if (!state.hasActiveNotes() && released && AppConfig.stepMode) {
                    onNotePlayed();
                    released = true;
                }
            }
        }
        return released;
    }

    public final void releaseHeldNotes() {
        // Scores each held key as a press without calling onHit.
        for (int i = 0; i < state.keyStates.length; i++) {
            if (state.keyStates[i]) {
                scoreNote(i, true, false);
            }
        }
    }

    /**
     * Only presses in perform mode count. A hit raises score and marks the note played. A miss
     * lowers it only while playback state is 0, 2 or 3, so the count can go negative. onHit
     * follows either way when notify is set.
     */
    private void scoreNote(int note, boolean pressed, boolean notify) {
        if (pressed && mode == 2 && getMidiSequencer() != null) {
            // noteIdx is absolute: rootNote 48 plus index 7 checks note 55.
            int noteIdx = state.rootNote + note;
            if (state.hasNote(noteIdx)) {
                // The first getNote result is dropped. The second, inside the try, marks the note
                // as played, and a failure there still keeps the raised score.
                state.getNote(noteIdx);
                score++;
                new StringBuilder("Note ").append(noteIdx).append(" Hit: ").append(score);
                try {
                    state.getNote(noteIdx).played = true;
                } catch (Exception e) {
                }
            } else {
                if (getMidiSequencer().playerState == 3 || getMidiSequencer().playerState == 0 || getMidiSequencer().playerState == 2) {
                    score--;
                    new StringBuilder("Note ").append(noteIdx).append(" Missed: ").append(score);
                }
            }
            if (notify) {
                onScoreUpdate();
            }
        }
    }

    /**
     * Pressures up to 0.5 give 0; above that the excess is tripled, so 0.8 gives 0.9.
     */
    private static float clampPressure(float pressure) {
        // The double result is narrowed back to float; a full pressure of 1.0 gives 1.5.
        float adjustedPressure = (float) (pressure - 0.5);
        if (adjustedPressure < 0.0f) {
            adjustedPressure = 0.0f;
        }
        adjustedPressure *= 3.0f;
        return adjustedPressure;
    }

    /** Maps a touch position to a note index relative to the root note, or -1 above the keys. */
    private int pixelToNote(int x, int y) {
        int note;
        // The margins shift the touch into key coordinates, so a touch above keyMargin falls into
        // the else branch.
        int noteY = y - state.keyMargin;
        int noteX = x - state.leftMargin;

        if (noteY >= 0) {
            // The white-key position, counted from the root's white index, wraps every 7 into a
            // new octave of 12 semitones. For example, a root index of 5 plus whiteKey 4 gives 9,
            // which is index 2 one octave up.
            int whiteKey = noteX / state.keyWidth;
            // Absolute note of the white key under the touch
            int keyNote = state.rootNote / 12 * 12
                    + NoteKeyboard.whiteIndexToSemitone((NoteKeyboard.semitoneToWhiteIndex(state.rootNote % 12) + whiteKey) % 7)
                    + (NoteKeyboard.semitoneToWhiteIndex(state.rootNote % 12) + whiteKey) / 7 * 12;
            // Nothing bounds whiteKey, so a touch past the last key gives an index beyond the
            // keyboard; the non-retrigger press path checks the length before using it. At gapHalf
            // or below, no offset is added and the white key's note stands.
            note = keyNote - state.rootNote;
            // In the upper band, the offset from getKeyStyle, or from getAssistedKeyStyle under
            // the assisted layout, is added.
            if (noteY < state.gapHalf) {
                if (!assistedKeyboard) {
                    note += state.getKeyStyle(keyNote, noteX);
                } else {
                    note += state.getKeyAlignment(keyNote, noteX);
                }
            }
        } else {
            // Touches above the key area give -1.
            note = -1;
        }
        return note;
    }

    public final void updateOctaveOffset() {
        if (getMidiSequencer() != null) {
            // With no sequencer or no current track, octaveOffset keeps its last value.
            if (getMidiSequencer().getTrack(getMidiSequencer().currentTrack) != null) {
                MidiEventInfo event = getMidiSequencer().currentEvent();
                int note = event != null ? event.firstNote : 0;
                // A first note of 72 gives 2, capped to 1; 48 gives 0; a missing event gives -4.
                // There is no lower bound.
                octaveOffset = note / 12 - 4;
                if (octaveOffset > 1) {
                    octaveOffset = 1;
                }
            }
        }
    }
}
