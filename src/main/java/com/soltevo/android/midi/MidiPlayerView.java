/*
 * Loads a MIDI file into a MidiPlayer2, picks a track and channel to show, and drives playback and
 * display from two background threads. The tick thread runs playbackLoop under tickLock: it
 * updates lyric offsets, advances the sequencer and draws a frame about every waitIntervalMs. The
 * time thread runs timeLoop under timeLock once a second and refreshes tempo, score, clocks,
 * looping and progress. Every status change leaves the view as a handler message with an integer
 * code. Loading starts from the first onSizeChanged, drawing needs surfaceCreated to have built
 * the CanvasDrawer, and subclasses add drawing and note handling by overriding the empty hook
 * methods.
 */
package com.soltevo.android.midi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.utils.CanvasDrawer;
import com.soltevo.android.utils.FileUtils;
import com.soltevo.android.utils.FileUtils2;
import com.soltevo.android.utils.FontPaint;
import com.soltevo.android.utils.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Most fields are public and are read or written by the UI thread, the loading thread, the tick
 * thread and the time thread. Only the thread references and tickStopped are volatile, and the
 * lock objects guard the two loops rather than the fields.
 */
public class MidiPlayerView
        extends SurfaceView
        implements SurfaceHolder.Callback,
        View.OnKeyListener,
        View.OnTouchListener,
        Serializable {
    public static final String TAG = "com.soltevo.android.c.w";
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Activity activity;
    /**
     * Static, so every instance shares it, and it holds the holder of the view constructed last.
     * drawFrame and drawFrameWithCache lock canvases from it and also synchronize on it.
     */
    public static SurfaceHolder surfaceHolder;
    /**
     * While true, startPlaybackNow returns at once and starts nothing.
     */
    public static boolean keyLocked = false;
    public Handler handler;
    public String midiPath = null;

    public String statusMessage = "";
    public String elapsedTimeStr = "00:00";
    public String clockTimeStr = "00:00";
    public String defaultTitle = null;
    public int selectedIndex = 0;
    public String[] instrumentNames = {
            "Piano", "Guitar"
    };
    public boolean isPaused = false;
    public int scoreStep = 10;
    /**
     * Elapsed player time divided by total duration; updateProgress turns it into a whole percent.
     */
    public double progressFraction;
    public final Object drawLock = new Object();
    /**
     * Second progress value, taken from the track monitor's waited time or from the controller's
     * current event start.
     */
    public double secondaryProgress;
    public int centerY;
    public String tempoText;
    public String tempoLabel = "";
    public ArrayList<String> karaokeTitles;
    /**
     * timeLoop keeps running only while this field refers to its own thread, so assigning a new
     * thread ends an older loop at its next check.
     */
    public volatile Thread timeThread;
    public FontPaint primaryPaint;
    public FontPaint paintTiny;
    public FontPaint paintSmall;
    public FontPaint paintMedium;
    public FontPaint paintLarge;
    public FontPaint paintCaption;
    public FontPaint paintOverlay;
    public FontPaint paintHighlight;
    public FontPaint secondaryPaint;
    private ProgressDialog progressDialog;
    /**
     * Replaced with a twelfth of the view height in initialize; drawToSurface passes the value
     * current at that moment to the CanvasDrawer.
     */
    public int textSize = DebugFlags.defaultTextSize;
    /**
     * Same identity rule as timeThread, for playbackLoop.
     */
    public volatile Thread tickThread;
    public String pendingName;
    public String pendingPath;
    public int frameCount;
    /**
     * Directory handed to the MidiPlayer2 constructor, together with tempFileName.
     */
    public String cacheDir = AppConfig.currentSongPath;
    public String tempFileName = AppConfig.TEMP_FILE_NAME;
    /**
     * Also handed to MidiPlayer2; when true, initialize connects the player's note listeners to
     * onNoteOn and onNoteOff.
     */
    public boolean useListeners = true;
    public boolean keepTempo = false;
    public boolean midiSequencerActive = false;
    /**
     * bestTrack and bestChannel come from findBestNoteTrack, fallbackTrack and fallbackChannel
     * from findMelodyTrack; -1 marks that no channel qualified.
     */
    public int bestTrack = 0;
    public int bestChannel = 0;
    public int fallbackTrack = 0;
    public int fallbackChannel = 0;
    /**
     * With format 0 this is an index into track 0's channel id list, otherwise a track index.
     */
    public int displayTrack;
    /**
     * Held by the tick thread for the whole of playbackLoop and released only while it waits.
     */
    private final Object tickLock = new Object();
    protected MidiPlayer2 midiSequencer;
    public String[] labelTexts = new String[6];
    public boolean surfaceReady = false;
    public int score;
    public int lastScore;
    /**
     * Held by the time thread for the whole of timeLoop and released only while it waits.
     */
    private final Object timeLock = new Object();
    /**
     * Both flags start true, so the first startTimeThread and startPlayback calls find no running
     * loop.
     */
    public boolean timeStopped = true;
    public volatile boolean tickStopped = true;
    private int frameDelay = 5;
    // Milliseconds between two frames of the playback loop
    public int waitIntervalMs = DebugFlags.frameIntervalMs;
    public int speedFactor = 1;
    public int seekCount = 0;
    /**
     * Only 0 and 1 are tested: with 0 the pause, resume and center-key paths act; the tick loop
     * reads lyric offsets in any mode but 1; tempo text and tempoRatio use a different source for
     * each.
     */
    public int playbackMode = 0;
    public int scrollX = 0;
    protected boolean updateEnabled = true;
    String cachedTitle = "";
    String cachedArtist = "";
    String cachedKey = "";
    public String lyricsText = "";
    /**
     * Both are in milliseconds scaled by playbackRate; loopEnd of 0 turns off the jump back in
     * timeLoop.
     */
    public long loopStart = 0;
    public long loopEnd = 0;
    public String scoreText = "0";
    /**
     * Fraction of the current track's end tick that has been reached, computed in timeLoop.
     */
    public double tempoRatio = 0.0;
    /**
     * Offsets into lyricsText; the tick loop copies lyricsStart and lyricsEnd from the karaoke
     * monitor, and seeks and rewinds reset them to 0.
     */
    public int lyricsCursor;
    public int lyricsStart;
    public int lyricsEnd;
    public int titleLength;
    protected boolean initialized = false;
    public boolean sizeHandled = false;
    public int playIndex = 0; //indicates song position
    public int maxEventIndex; //Last display index pointing to midi event list
    public int lastPlayIndex = -1; //displays last played index -1 redraws
    public boolean nearEnd; // last note of song reached
    private long lastPositionMs = 0;
    public boolean repeatPlayback;
    /** Set while a dialog of the piano screen is open over the view. */
    public boolean dialogOpen;
    private boolean lyricsChanged = false;
    /**
     * Cleared after each draw attempt, even when no canvas could be locked.
     */
    public boolean needsRedraw = true;
    public int currentCategory = 1;
    private CanvasDrawer canvasDrawer;
    /**
     * Captured in pausePlayback; timeLoop shows these while nothing plays or no track monitor
     * exists.
     */
    public String pendingClock = "00:00";
    public String pendingElapsed = "00:00";
    private boolean initialDone = true;
    private boolean showHints = true;
    private boolean showScore = true;

    /**
     * Registers this view for surface callbacks, which create the CanvasDrawer that every draw
     * needs. Loading starts later, from the first onSizeChanged.
     */
    public MidiPlayerView(Activity activity, String midiPath, Handler handler, String defTitle) {
        super(activity);
        this.midiPath = midiPath;
        this.activity = activity;
        this.handler = handler;
        /*
         * We register for the surface events
         */
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        defaultTitle = defTitle;
        // Lets the view take focus so it can receive key events.
        setFocusable(true);
    }

    /**
     * Runs on the thread started by onSizeChanged. The load block runs at most once, guarded by
     * initialized; font sizing and the first frame run on every call. Example: a view 1200 pixels
     * high gives textSize 100 and fonts of 33, 50, 100, 150 and 75 for tiny, small, medium, large
     * and caption.
     */
    public void initialize() {
        // With autoScrollEnabled and a non-empty AppConfig.lastError, that value replaces midiPath
        // as the file to load.
        if (AppConfig.autoScrollEnabled && AppConfig.lastError != null && !AppConfig.lastError.equals(""))
            midiPath = AppConfig.lastError;
        UiUtils.sendMessageType(handler, 10009);
        if (!initialized && midiPath != null) {
            midiSequencer = new MidiPlayer2(activity, handler, cacheDir, tempFileName, useListeners);

            if (midiPath != null) {
                boolean success = loadMidiFileIfLocal(midiPath);
                if (success) {
                    lyricsText = "";
                    lyricsCursor = 0;
                    lyricsStart = 0;
                    // A negative karaokeTrack means no karaoke track was found, so lyricsText and
                    // titleLength stay empty and zero.
                    if (getMidiSequencer().karaokeTrack >= 0) {
                        Track kt = midiSequencer.getTrack(getMidiSequencer().karaokeTrack);
                        karaokeTitles = midiSequencer.getTrack(getMidiSequencer().karaokeTrack).titles;
                        // The lyric labels are joined in order up to the first null entry; entries
                        // after a null are not read.
                        for (int x = 0; x < kt.labels.length; x++)
                            if (kt.labels[x] != null)
                                lyricsText += kt.labels[x];
                            else break;
                        titleLength = kt.titleLength;
                    } else {
                        titleLength = 0;
                        lyricsText = "";
                    }
                    if (useListeners) {
                        // Method references send every note event from the player to the
                        // overridable hooks of this view.
                        midiSequencer.noteOnListener = this::onNoteOn;
                        midiSequencer.noteOffListener = this::onNoteOff;
                    }
                    selectDefaultTrack();
                    if (getMidiSequencer() != null) {
                        // For format 0, indexOf gives the current channel's position in track 0's
                        // channel list, or -1 when it is absent; other formats use the track
                        // number directly.
                        if (getMidiSequencer().getMidiFormatType() == 0) {
                            displayTrack = getMidiSequencer().getTrack(0).getChannelIds().indexOf(getMidiSequencer().currentChannel);
                        } else {
                            displayTrack = getMidiSequencer().currentTrack;
                        }
                    }
                    // Runs only after a successful load, so the tempo text and durations use the
                    // track that selectDefaultTrack picked.
                    updateTempoDisplay();
                    computeDuration();
                }
                UiUtils.sendMessageType(handler, 10001);//message to set progress bar dimensions
            }
            initialized = true;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
        // The size is known here because this method is started from onSizeChanged.
        viewWidth = getWidth(); viewHeight = getHeight();
        textSize = viewHeight / 12;
        paintTiny = FontPaint.create(FontPaint.STYLE_BOLD, viewHeight/12/3);
        paintSmall = FontPaint.create(FontPaint.STYLE_BOLD, viewHeight / 12 / 2);
        paintMedium = FontPaint.create(FontPaint.STYLE_ITALIC, viewHeight / 12);
        paintLarge = FontPaint.create(FontPaint.STYLE_ITALIC, viewHeight / 8);
        paintCaption = FontPaint.create(FontPaint.STYLE_BOLD, viewHeight / 16);
        primaryPaint = paintMedium;
        secondaryPaint = paintTiny;
        // When the medium font's measured height exceeds a twelfth of the view, the small one is
        // used; only when the medium fits is the small font's height tested, which can pick the
        // tiny one.
        if ((paintMedium.getHeight() > (viewHeight * 1 / 12))) primaryPaint = paintSmall;
        else if ((paintSmall.getHeight() > (viewHeight * 1 / 12))) primaryPaint = paintTiny;
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The hook runs after the fonts exist so subclasses can size their layout; the frame that
        // follows draws only once the surface and drawer exist.
        onViewReady();
        drawFrameWithCache();
        UiUtils.sendMessageType(handler, 10010);//ready to start playing
    }

    /**
     * Returns true when the file was parsed and the player prepared. Any Exception or Error is
     * logged through logStackTrace, shown in a dialog on the UI thread, and turns into false, so
     * initialize skips the lyric and track setup.
     */
    private boolean loadMidiFileIfLocal(String path) {
        try {
            MidiPlayer2 thisMidiPlayer = midiSequencer;
            thisMidiPlayer.title = path;
            thisMidiPlayer.sequenceType = 1;
            thisMidiPlayer.playerFlags = 1;
            thisMidiPlayer.channelCount = -1;
            int len;
            String dir=thisMidiPlayer.directory;
            String name=thisMidiPlayer.fileName;
            // With no midiFile on the player, the file is read whole, passed through
            // ByteEncoder.encode and written to the player's directory and fileName; len keeps the
            // length before encoding. Otherwise len is 0.
            if(thisMidiPlayer.midiFile == null) {
                byte[] bytes = FileUtils2.readFileFully(path);
                len = bytes.length;
                byte[] encodedBytes = ByteEncoder.encode(bytes);
                thisMidiPlayer.writeFile(dir, name, encodedBytes);
            } else {
                len = 0;
            }
            // The MidiFile is opened from the same directory and name the bytes were written to,
            // and it records them for setPlaybackRate to rewrite later.
            thisMidiPlayer.sequence=new MidiFile(thisMidiPlayer.directory+"/"+thisMidiPlayer.fileName,len);
            thisMidiPlayer.sequence.directory = thisMidiPlayer.directory;
            thisMidiPlayer.sequence.fileName = thisMidiPlayer.fileName;
            thisMidiPlayer.loadHeader();
            try {
                // Any failure reading the track list is rethrown as the player's inner
                // PlayerException; ready is set only when at least one track exists.
                thisMidiPlayer.tracks = thisMidiPlayer.sequence.tracks.tracks;
                thisMidiPlayer.trackCount = thisMidiPlayer.sequence.tracks.trackCount;
                if (thisMidiPlayer.trackCount > 0) thisMidiPlayer.ready = true;
            } catch (Exception ex) {
                throw thisMidiPlayer.new PlayerException("Could not init vMidiTracks");
            }
            // Track 0 and channel 0 are selected before the tempo search; selectDefaultTrack may
            // pick others afterwards.
            thisMidiPlayer.setTrack(0);
            thisMidiPlayer.findTempo();
            thisMidiPlayer.setChannel(0);
            thisMidiPlayer.controllers = new LinkedHashMap<>();
            MidiParser.collectControllers(thisMidiPlayer.tracks, thisMidiPlayer.controllers);
            // The copy is made only while controllersCopy is null, so later loads keep the first
            // copy.
            if (thisMidiPlayer.controllersCopy == null) {
                thisMidiPlayer.controllersCopy = NoteState.copyNotes(thisMidiPlayer.controllers);
            }

            thisMidiPlayer.createPlayer();

            thisMidiPlayer.karaokeTrack = thisMidiPlayer.findKaraokeTrack();
            if(thisMidiPlayer.karaokeTrack >= 0)
                thisMidiPlayer.karaokeDetected = true;
            return true;
        } catch (Exception exe) {
            String msg = exe.getMessage();
            logStackTrace(exe.getStackTrace());
            showMidiError(msg);
            return false;
        } catch (Error exe) {
            String msg = exe.getMessage();
            logStackTrace(exe.getStackTrace());
            showMidiError(msg);
            return false;
        }
    }

    private void showMidiError(String msgIn) {
        // Loading runs on a background thread, so the dialog is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UiUtils.showTextDialog("Midi File", msgIn, activity, -1);
            }
        });
    }

    private static void logStackTrace(StackTraceElement[] trace) {
        // The text is built only with autoScrollEnabled: Counters.trackIndex,
        // Counters.eventOffset, then one stack frame per line.
        if (AppConfig.autoScrollEnabled) {
            String errorContents = "Track: " + Counters.trackIndex + "\n" +
                    "Event Start: " + Counters.eventOffset + "\n";
            int x = 0;
            for (; x < trace.length; ++x) {
                String str = trace[x].toString();
                errorContents += str + "\n";
            }
        }
    }

    public void refreshFrame() {
        drawFrameWithCache();
    }

    public int getKaraokeTrackNum() {

        // -1 when no sequencer exists, the same value the player uses for no karaoke track.
        return (midiSequencer == null) ? -1 : midiSequencer.karaokeTrack;
    }

    @Override
    public void onSizeChanged(int w, int h, int prevW, int prevH) {
        // Only the first size change loads: the tick loop is told to stop, then initialize runs on
        // a new thread so file loading does not run on the thread that delivered the size change.
        if (!sizeHandled) {//size is handled only once
            signalTickLoop();
            new Thread() {
                @Override
                public void run() {
                    initialize();
                }
            }.start();
            sizeHandled = true;
        }
    }

    public void onViewReady() {
        //nothing. Method used in child classes
    }

    public void onPrepareFrame() {
        //nothing. Method used in child classes
    }

    public void onDraw(CanvasDrawer canvas) {
        //nothing used in child classes
    }

    public void onNoteOn(ArrayList<Integer> note) {
        //nothing used in child classes
    }

    public void onNoteOff(ArrayList<Integer> note) {
        //nothing used in child classes
    }

    /**
     * Returns null here; subclasses may supply an object to lock on.
     */
    public Object getReadyNotesHashLock() {
        return null;
    }

    /**
     * Main playback loop that runs on a separate thread.
     * Handles updates, drawing, and synchronization.
     */
    public final void playbackLoop() {
        // The tick counter starts from 0 on each run of the loop.
        if (midiSequencer != null) {
            midiSequencer.tickCounter = 0;
        }
        // tickLock is held for the whole loop and released only inside wait(). signalTickLoop sets
        // tickStopped before it takes the lock, so a loop that skips its wait still ends, and its
        // notifyAll ends a wait early. A loop whose thread is no longer tickThread ends as well.
        synchronized (tickLock) {
            while (tickStopped == false && tickThread == Thread.currentThread()) {
                long t1 = System.currentTimeMillis();
                // Lyric offsets are refreshed in any mode but 1, and only when a karaoke track and
                // its monitor exist.
                if (playbackMode != 1 && midiSequencer != null &&
                        getMidiSequencer().karaokeDetected && midiSequencer.karaokeMonitor != null) {
                    lastPlayIndex = playIndex;
                    lyricsStart = midiSequencer.karaokeMonitor.lastLyricsOffset;
                    lyricsEnd = midiSequencer.karaokeMonitor.lyricsOffset;
                    UiUtils.sendMessageType(handler, 10007);
                    lyricsChanged = false;
                    long endMicros = midiSequencer.karaokeMonitor.dueMicros + 0L + midiSequencer.karaokeMonitor.sleepMicros;
                    // The position is multiplied by 1000 so it is compared in the same units as
                    // the monitor times and the 500,000 threshold.
                    long nowMicros = midiSequencer.getCurrentPosition() * 1000;
                    long distance = endMicros - nowMicros;
                    long threshold = 500 * 1000L;  // 500 ms in microseconds

                    // nearEnd is set when the karaoke monitor's next due time is less than half a
                    // second ahead and the last display index is reached. Example: dueMicros
                    // 10,000,000 plus sleepMicros 200,000 against a position of 9,800 ms, so
                    // 9,800,000 µs, gives 400,000, below 500,000.
                    nearEnd = (distance < threshold && playIndex == maxEventIndex - 1);
                }
                // The two time stamps measure only updatePlayback.
                long dt = System.currentTimeMillis();
                if (AppConfig.displayEnabled)
                    updatePlayback();
                long dt2 = System.currentTimeMillis();
                long waitMs = 0;
                // Example: with waitIntervalMs 20 and an update of 5 ms, waitMs is 15; an update
                // of 30 ms gives -10, clamped to 0.
                waitMs = waitIntervalMs - ((dt2 - dt));
                waitMs = waitMs > 0 ? waitMs : 0;
                // When the update used the whole interval and skipWaitWhenIdle is set, no frame is
                // drawn and the next update starts at once.
                if (waitMs > 0 || !AppConfig.skipWaitWhenIdle) {
                    boolean cond = !AppConfig.keyboardEnabled;
                    // While the keyboard is enabled, drawFrame is used, which skips onPrepareFrame.
                    // Otherwise drawFrameWithCache runs the subclass preparation first.
                    if (!cond) {
                        drawFrame();
                    } else {
                        drawFrameWithCache();
                    }
                    long t2 = System.currentTimeMillis();
                    // This second wait counts from the start of the pass, so lyrics, update and
                    // drawing all use up the interval. The floor is 1 ms because wait(0) waits
                    // with no timeout.
                    long dt3 = waitIntervalMs - ((t2 - t1));
                    waitMs = dt3 > 0 ? dt3 : 1;
                    try {
                        // wait releases tickLock, which lets signalTickLoop take it and call
                        // notifyAll.
                        tickLock.wait(waitMs);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Called once per pass of the tick loop when the display is enabled; subclasses can replace
     * it.
     */
    public void updatePlayback() {
        midiSequencer.restartController();
    }

    /**
     * Resets, stops and releases the player, logging a failure in the release, and then ends both
     * background loops.
     */
    public void stopAll() {
        if (midiSequencer != null) {
            midiSequencer.resetController();
            midiSequencer.stop();
            try {
                midiSequencer.releasePlayer();
            } catch (Exception ex) {
                Logger.getLogger(MidiPlayerView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        wakeTimeLoop();
        signalTickLoop();
    }

    // Stops the time loop and wakes it so that it can exit
    private void wakeTimeLoop() {
        // The lock is needed both to call notifyAll and to wait until the running loop is inside
        // its wait.
        synchronized (timeLock) {
            timeStopped = true;
            timeLock.notifyAll();
        }
    }

    public double getTotalMidiDuration() {
        // Scaled by playbackRate: 120,000 ms at rate 0.5 gives 60,000.
        double total = ((double) midiSequencer.getTotalDuration() * midiSequencer.playbackRate);
        return total;
    }

    private void startTimeThread() {
        // wakeTimeLoop takes timeLock, which a running loop holds except while waiting, so this
        // call can block for one pass of that loop's body.
        if (timeStopped == false) {
            wakeTimeLoop();
        }
        // The flag is cleared again for the new loop; the old one then ends through the thread
        // identity check once timeThread is replaced.
        timeStopped = false;
        timeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole loop runs under timeLock, which timeLock.wait inside it requires.
                    synchronized (timeLock) {
                        timeLoop();
                    }
                } catch (Exception e) {
                }
            }
        });
        timeThread.start();
    }

    /**
     * The busiest note channel wins; if it has no valid track or channel, the result of the melody
     * search is used. When both are negative, the track 0 and channel 0 chosen while loading stay
     * selected.
     */
    public void selectDefaultTrack() {
        findMelodyTrack();
        findBestNoteTrack();
        if (bestTrack >= 0 && bestChannel >= 0) {
            midiSequencer.setTrack(bestTrack);
            midiSequencer.setChannel(bestChannel);
        } else {
            if (fallbackTrack >= 0 && fallbackChannel >= 0) {
                midiSequencer.setTrack(fallbackTrack);
                midiSequencer.setChannel(fallbackChannel);
            }
        }

    }

    /**
     * Picks the channel with the most note-ons, skipping the percussion channel and
     * tracks whose name contains "drums". A strict comparison keeps the first channel found on
     * ties. Format 0 always uses track 0.
     */
    public final void findBestNoteTrack() {
        int curTrack = -1;
        int curChannel = -1;
        // Starting at 0 means a channel with no note-ons is never chosen, and the result stays -1.
        int bestVolume = 0;
        for (int x = 0; x < midiSequencer.getTrackTotal(); x++) {
            Track track = midiSequencer.getTrack(x);
            for (MidiEventInfo ei : track.getChannels()) {
                int vol = ei.noteCount;
                String name = track.getName();
                boolean isDrums = false;
                if (name != null) {
                    // The match ignores case and tests a substring, so a track named "Drums Kit"
                    // excludes all its channels.
                    if (name.toLowerCase().indexOf("drums") >= 0) isDrums = true;
                }
                if (
                        bestVolume < vol && !ei.isPercussion() && isDrums == false
                ) {
                    curChannel = ei.channel;
                    curTrack = x;
                    bestVolume = vol;
                }
            }
        }
        // Format 0 forces track 0 even when no channel qualified, but bestChannel can still be -1.
        if (midiSequencer.getMidiFormatType() == 0) {
            bestTrack = 0;
        } else bestTrack = curTrack;
        bestChannel = curChannel;
    }

    public void setCurrentChannelIndex(int aSetCurrentSongChannelIndex) {
        midiSequencer.setChannel(aSetCurrentSongChannelIndex);
    }

    /**
     * Runs up to four searches, each only while the track or channel is still negative:
     * melody-like track names, a note-statistics test, "piano" or "lead" names, then a fixed
     * track. The result is stored in fallbackTrack and fallbackChannel.
     */
    public final void findMelodyTrack() {
        int curTrack = -1;
        int curChannel = -1;
        if (midiSequencer.getMidiFormatType() == 1)
            for (int x = 0; x < midiSequencer.trackCount; x++) {
                Track track = midiSequencer.getTrack(x);
                String name = track.getName();
                boolean isMelody = false;
                boolean isVocal = false;
                boolean isVox = false;
                boolean isVoice = false;
                if (name != null) {
                    if (name.toLowerCase().indexOf("melody") >= 0) isMelody = true;
                    if (name.toLowerCase().indexOf("vocal") >= 0) isVocal = true;
                    if (name.toLowerCase().indexOf("vox") >= 0) isVox = true;
                    if (name.toLowerCase().indexOf("voice") >= 0) isVoice = true;
                }
                if (isMelody || isVocal || isVox || isVoice) {
                    MidiEventInfo ei = midiSequencer.currentEventOf(track);
                    curChannel = ei.channel;
                    curTrack = x;
                }
            }

        if (curTrack < 0 || curChannel < 0) {
            int bestNoteCount = 0;
            for (int x = 0; x < midiSequencer.getTrackTotal(); x++) {
                Track track = midiSequencer.getTrack(x);
                for (MidiEventInfo ei : track.getChannels()) {
                    // A negative program number excludes the channel through the instrument >= 0
                    // test below.
                    int instrument = midiSequencer.getProgram(ei.channel);
                    // noteCount > 0 also keeps the ratio below from dividing by zero. Example: 200
                    // notes with 15 chord notes gives 0.075 and passes; 25 chord notes gives 0.125
                    // and fails.
                    if (ei.noteCount > 0 && !ei.isPercussion() && instrument >= 0) {
                        // The channel needs fewer than one note in ten played over a chord, and more
                        // notes than the best one so far.
                        if (0.1 > (double) ei.chordNoteCount / ei.noteCount && bestNoteCount < ei.noteCount) {
                            int dv = ei.channel;
                            // Each note key is reduced modulo channel times 1000 when the channel
                            // is above 0, and the smallest result is kept. Example: channel 2 and
                            // key 4003 give 4003 % 2000 = 3; keys of channel 0 are compared
                            // unreduced.
                            Enumeration<Long> eLong = track.noteKeys.keys();
                            int minValue = 99999999;
                            while (eLong.hasMoreElements()) {
                                Long todVariable = eLong.nextElement();
                                if (todVariable != null) {
                                    if (dv > 0) todVariable = todVariable % (dv * 1000);
                                    if (todVariable < minValue) {
                                        minValue = (todVariable).intValue();
                                    }
                                }
                            }
                            // melodic General MIDI programs only
                            if (minValue <= 5 && (
                                    (instrument < 24 ||
                                            (instrument >= 40 && instrument <= 46) ||
                                            (instrument >= 48 && instrument <= 54) ||
                                            (instrument >= 56 && instrument <= 103))
                            )) {

                                // Raising bestNoteCount means a later channel must have strictly
                                // more notes to replace this one.
                                bestNoteCount = ei.noteCount;
                                track.touchKeys();
                                curChannel = ei.channel;
                                curTrack = x;

                            }
                        }
                    }
                }
            }
        }

        // As in the name search above, the last track whose name contains "piano" or "lead" wins.
        if ((curTrack < 0 || curChannel < 0) && midiSequencer.getMidiFormatType() == 1) {
            for (int x = 0; x < midiSequencer.trackCount; x++) {
                Track track = midiSequencer.getTrack(x);
                String name = track.getName();
                boolean isPiano = false;
                boolean isLead = false;
                if (name != null) {
                    if (name.toLowerCase().indexOf("piano") >= 0) isPiano = true;
                    if (name.toLowerCase().indexOf("lead") >= 0) isLead = true;
                }
                if (isPiano || isLead) {
                    MidiEventInfo ei = midiSequencer.currentEventOf(track);
                    curChannel = ei.channel;
                    curTrack = x;
                }
            }
        }

        // The last search takes track 3 when more than three tracks exist, otherwise the last
        // track. Example: 5 tracks give track 3, 2 tracks give track 1.
        if ((curTrack < 0 || curChannel < 0) && midiSequencer.getMidiFormatType() == 1) {

            int tracktoshow = 0;
            if (midiSequencer.trackCount > 3) {
                tracktoshow = 3;
            } else {
                if (midiSequencer.trackCount <= 3) {
                    tracktoshow = midiSequencer.trackCount - 1;
                } else tracktoshow = curTrack;
            }

            MidiEventInfo ei = midiSequencer.currentEventOf(getMidiSequencer().getTrack(tracktoshow));
            // When currentEventOf returns null, the track and channel stay negative and
            // selectDefaultTrack keeps its earlier choice.
            if (ei != null) {
                curChannel = midiSequencer.currentEventOf(getMidiSequencer().getTrack(tracktoshow)).channel;
                curTrack = tracktoshow;
            }

        }
        // Format 0 always reports track 0 here, while the channel can still be -1.
        if (midiSequencer.getMidiFormatType() == 0) {
            fallbackTrack = 0;
        } else fallbackTrack = curTrack;
        fallbackChannel = curChannel;
    }

    public void drawContent(Canvas canvas) {
        // The one CanvasDrawer built in drawToSurface is reused, so each frame points it at the
        // newly locked canvas.
        canvasDrawer.canvas = canvas;
        // The background band is filled only with hardware locks. Subclasses draw on top in
        // onDraw.
        if (AppConfig.useHardwareLocks) {
            canvasDrawer.setColor(Color.parseColor(AppConfig.WHITE_BG_COLOR));
            canvasDrawer.fillRect(0, viewWidth, centerY/2);
        }
        onDraw(canvasDrawer);
    }

    /**
     * Main display update method called by the playback thread.
     */
    public final void drawFrame() {
        // Both guards mean nothing is drawn until surfaceCreated has run and drawToSurface has
        // built the drawer.
        if (!surfaceReady) return;
        if (canvasDrawer == null) return;
        if (surfaceHolder != null) {
            Canvas canvas = null;
            try {
                // For Android O and above, we can use a hardware canvas for better performance
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks) {
                    canvas = surfaceHolder.lockHardwareCanvas();
                } else {
                    canvas = surfaceHolder.lockCanvas();
                }
                // Synchronizing on the holder keeps the tick thread, the loading thread and the UI
                // thread from drawing at the same time.
                synchronized (surfaceHolder) {
                    if (canvas != null) {
                        drawContent(canvas);
                    }
                    needsRedraw = false;
                }
            } catch (Exception e) {
            } finally {
                // Important: ALWAYS unlock and post. This submits the frame to the display.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Same as drawFrame, except that onPrepareFrame runs first, inside the same lock and only when
     * a canvas was obtained.
     */
    public final void drawFrameWithCache() {
        if (!surfaceReady) return;
        if (canvasDrawer == null) return;
        if (surfaceHolder != null) {
            Canvas canvas = null;
            try {
                // For Android O and above, we can use a hardware canvas for better performance
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks) {
                    canvas = surfaceHolder.lockHardwareCanvas();
                } else {
                    canvas = surfaceHolder.lockCanvas();
                }
                synchronized (surfaceHolder) {
                    if (canvas != null) {
                        onPrepareFrame();
                        drawContent(canvas);
                    }
                    needsRedraw = false;
                }
            } catch (Exception e) {
            } finally {
                // Important: ALWAYS unlock and post. This submits the frame to the display.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Locks a canvas only to construct the CanvasDrawer with the current textSize, then posts it
     * unchanged. Because it runs on each surface create and change, the drawer is rebuilt every
     * time.
     */
    private void drawToSurface(SurfaceHolder sh) {
        if (!surfaceReady) return;
        if (sh == null) return;
        Canvas c = null;
        try {
            // For Android O and above, we can use a hardware canvas for better performance
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks) {
                c = sh.lockHardwareCanvas();
            } else {
                c = sh.lockCanvas();
            }
            if (c != null) {
                canvasDrawer = new CanvasDrawer(c, textSize);
            }
        } catch (Exception e) {
        } finally {
            // Important: ALWAYS unlock and post. This submits the frame to the display.
            if (c != null) {
                sh.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        drawToSurface(sh);
    }

    /**
     * Every touch and key event is consumed; key handling is done through keyAction.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // surfaceReady must be set before the two calls, since both return early without it.
        surfaceReady = true;
        drawToSurface(arg0);
        drawFrameWithCache();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void onFinish() {
    }

    /**
     * Time-based updates loop (clock, progress, etc.)
     */
    public final void timeLoop() {
        // The loop refreshes once a second unless wakeTimeLoop ends the wait early.
        long intervalMs = 1000;
        while (!timeStopped && timeThread == Thread.currentThread()) {
            if (midiSequencer != null) {
                // Each update has its own try block, so one failing step does not skip the others.
                try {
                    updateTempoDisplay();
                } catch (Exception ex) {
                }
                try {
                    updateScore();
                } catch (Exception ex) {
                }
                try {
                    // Without a track monitor the clock shows the value saved at the last pause.
                    if (midiSequencer.trackMonitor == null)
                        clockTimeStr = pendingClock;
                    else
                        clockTimeStr = FileUtils.formatDuration(midiSequencer.getTotalDuration(), 1.0);
                    updateClockDisplay();
                } catch (Exception ex) {
                }
                try {
                    // While playing, elapsedMs is refreshed from the player; otherwise the text
                    // saved at pause is shown.
                    if (midiSequencer.isPlaying()) {
                        lastPositionMs = midiSequencer.getTotalDuration();
                        midiSequencer.elapsedMs = midiSequencer.getCurrentPosition();
                        elapsedTimeStr = FileUtils.formatDuration(midiSequencer.elapsedMs, midiSequencer.playbackRate);
                    } else elapsedTimeStr = pendingElapsed;
                    // Example: loopStart 30,000 and loopEnd 60,000 at rate 0.5; elapsedMs 121,000
                    // scales to 60,500, above the end, so seekToMs(30,000) seeks the player to
                    // 60,000 ms.
                    if (loopEnd > 0 && (midiSequencer.elapsedMs *
                            midiSequencer.playbackRate) > loopEnd) {
                        seekToMs(loopStart);
                        resetController();
                    }
                    updateSequenceClock();
                } catch (Exception ex) {
                    statusMessage = "Exception: Could not retrieve seq Clock: " + ex.getMessage();
                }
                try {
                    updateStatus();
                } catch (Exception ex) {
                }
                // Example: elapsedMs 45,000 of a 180,000 ms total gives 0.25, sent as 25 percent.
                if (midiSequencer != null && midiSequencer.isPlaying() && midiSequencer.getTotalDuration() > 0) {
                    progressFraction = ((double) midiSequencer.elapsedMs) / midiSequencer.getTotalDuration();
                    if (midiSequencer.trackMonitor != null && midiSequencer.getTotalDuration() != 0) {
                        secondaryProgress = midiSequencer.trackMonitor.waitedMicros / 1000.0 / midiSequencer.getTotalDuration();
                    }
                    updateProgress();
                }
                // Mode 0 uses the track monitor's elapsed ticks and mode 1 the pause position.
                // Example: 960 of an end tick of 3,840 gives 0.25.
                if (this.playbackMode == 0) {
                    if (midiSequencer.trackMonitor != null && midiSequencer.getTrack(midiSequencer.currentTrack).endTick > 0)
                        tempoRatio = (double) midiSequencer.trackMonitor.elapsedTicks / midiSequencer.getTrack(midiSequencer.currentTrack).endTick;
                } else if (this.playbackMode == 1) {
                    if (midiSequencer.getTrack(midiSequencer.currentTrack).endTick > 0)
                        tempoRatio = (double) midiSequencer.pausePosition / midiSequencer.getTrack(midiSequencer.currentTrack).endTick;
                }
            }
            try {
                // wait releases timeLock so wakeTimeLoop can take it and notify.
                timeLock.wait(intervalMs);
            } catch (InterruptedException ex) {
            } catch (Exception ex) {
                UiUtils.showTextDialog("Exception22", "TimeListener Error:" + ex.getMessage(), activity, -1);
            }
        }

    }

    public void pauseIfMidi() {
        if (this.playbackMode == 0) pausePlayback();
    }

    public final void resumeIfMidi() {
        if (this.playbackMode == 0) resumePlayback();
    }

    public void restartPlayback() {
        // Only mode 0 stops the player first; every mode then rewinds and runs prepareSequencer,
        // which recomputes duration, lyrics and the frame.
        if (this.playbackMode == 0) stopPlayback();
        rewindPlayback();
        prepareSequencer();
    }

    public final void signalTickLoop() {
        // Set once before taking the lock, so a loop that is still running sees it at its next
        // check, and once inside the lock before notifying.
        tickStopped = true;
        synchronized (tickLock) {
            tickStopped = true;
            // With the display disabled, the sequencer's resumeController runs on each of these
            // signals.
            if (!AppConfig.displayEnabled && midiSequencer != null) {
                midiSequencer.resumeController();
            }
            tickLock.notifyAll();
        }
    }

    public final void updateClockDisplay() {
        UiUtils.sendStringMessage(handler, 10003, "clock_value", clockTimeStr);
    }

    public final void updateScore() {
        updateScoreDisplay();
        if (midiSequencer != null) {
            // The message goes out only when the score changed. Example: score 12 gives "Score:
            // 120", ten times the score padded to five characters.
            if (score != lastScore) {
                scoreText = String.format("Score: %5d", Integer.valueOf(score * 10));
                lastScore = score;
                UiUtils.sendStringMessage(handler, 10013, "score_value", scoreText);
            }
        }
    }

    public void updateScoreDisplay() {
    }

    public void onFlush() {
    }

    public void resetScore() {
        score = 0;
    }

    public final void resetPlayback() {
        resetController();
        updateTrackLabel();
        // Mode 1 also clears the pause position and seek count; a rewind follows unless
        // playerState is 1.
        if (playbackMode == 1) {
            midiSequencer.pausePosition = 0;
            midiSequencer.seekCount = 0;
        }
        if (midiSequencer != null) {
            if (midiSequencer.playerState != 1)
                rewindPlayback();
        }
    }

    public void onScoreUpdate() {
    }

    private void sendMessage(int message_code) {
        UiUtils.sendMessageType(handler, message_code);
    }

    public final void updateStatus() {
        // Exactly one of three messages is sent per call; both range checks are false here, so
        // without an override the BOTH message is sent.
        if (repeatPlayback && isBelowRange()) {
            sendMessage(DebugFlags.TRIANGLE_LEFT_MSG);
            return;
        }
        if (repeatPlayback && isAboveRange()) {
            sendMessage(DebugFlags.TRIANGLE_RIGHT_MSG);
            return;
        }
        sendMessage(DebugFlags.TRIANGLE_BOTH_MSG);
        return;
    }

    public void resetController() {
        getMidiSequencer().resetController();
    }

    /**
     * Uses the first track with a non-empty title list, joins its non-null entries with " - " and
     * turns newlines into spaces. Example: ["Song", "Artist\nBand"] gives "Song - Artist Band";
     * when no track has titles, defaultTitle is returned.
     */
    public String getTitle() {
        if (midiSequencer != null) {
            MidiPlayer2 player = midiSequencer;
            StringBuilder builder = new StringBuilder();
            int nameIndex = 0;
            String title = null;
            for (int trackIndex = 0; trackIndex < player.getTrackTotal(); trackIndex++) {
                Track track = player.getTrack(trackIndex);
                if (track.titles == null || track.titles.isEmpty()) {
                    continue;
                }
                for (; nameIndex < track.titles.size(); nameIndex++) {
                    if (track.titles.get(nameIndex) != null) {
                        if (!builder.toString().equals("")) {
                            builder.append(" - ");
                        }
                        builder.append(track.titles.get(nameIndex));
                    }
                }
                title = builder.toString().replace("\n", " ");
                break;
            }
            if (title != null) return title;
        }
        return defaultTitle;
    }

    /**
     * Only the center key acts: playerState 7 or 8 ignores it, state 1 pauses through pauseIfMidi,
     * and any other state starts playback in mode 0. A label naming the key is returned in every
     * case.
     */
    public final synchronized String keyAction(int i) {
        switch (i) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return ("LEFT");
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return ("RIGHT");
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (midiSequencer.playerState != 7 && midiSequencer.playerState != 8) {
                    if (midiSequencer.playerState == 1) {
                        pauseIfMidi();
                    } else if (playbackMode == 0) {
                        startPlaybackNow();
                    }
                }
                return ("FIRE");
            default:
                return ("OTHER KEY");
        }
    }

    /**
     * Order matters: the controller is reset, then the time and tick threads start, and only then
     * is the player created under the sequencer's lock, seeked to pausePosition and started.
     */
    public void startPlaybackNow() {
        if (keyLocked) return;
        updateTrackLabel();
        if (midiSequencer.playerState == 1)
            midiSequencer.setWaiting();
        resetController();
        startTimeThread();
        startPlayback();
        MidiPlayer2 s = midiSequencer;
        synchronized (s.lock) {
            if (s.karaokeDetected) {
                UiUtils.sendMessageType(s.handler, 10000);
            }
            if (s.monitoringEnabled) {
                s.startMonitors();
            }
            // A failure while creating or starting the player is swallowed, yet playerState still
            // ends as 1 and the monitors are notified.
            s.startMs = System.currentTimeMillis();
            try {
                s.createPlayer();
                s.duration = s.getTotalDuration();
                s.playerState = 1;
                // pausePosition is where a pause, a seek, setLoopStart or computeDuration left
                // playback, so starting resumes from there.
                s.mediaPlayer.seekTo(s.pausePosition);
                s.mediaPlayer.start();
                UiUtils.sendIntMessage(s.handler, 10008, "state", 1);
            } catch (Exception e) {
            }
            s.playerState = 1;
            s.notifyMonitors();
        }
        updateClockDisplay();
        updateSequenceClock();
        progressFraction = 0;
    }

    public final void startPlayback() {
        // Does nothing while a loop is already running, as tickStopped is false then.
        if (!tickStopped) return;
        tickStopped = false;
        // tickThread is assigned before start(), so the new loop passes its identity check from
        // the first pass.
        tickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playbackLoop();
                } catch (Exception e) {

                }
            }
        });
        tickThread.start();
        // With the display disabled, the controller is reset here instead of being driven by
        // updatePlayback.
        if (!AppConfig.displayEnabled && midiSequencer != null) {
            if (midiSequencer.playbackController != null) {
                midiSequencer.playbackController.reset();
            }
        }
    }

    public void rewindPlayback() {
        if (midiSequencer == null) return;
        resetController();
        if (midiSequencer != null) {
            // Lyric offsets and the progress message are reset only when the current track exists;
            // a frame is drawn in every case.
            if (midiSequencer.getTrack(midiSequencer.currentTrack) != null) {
                if (midiSequencer.playbackController != null) {
                    midiSequencer.playbackController.rewind();
                }
                lyricsCursor = 0;
                lyricsStart = 0;
                UiUtils.sendMessageType(handler, 10001);
            }
        }
        drawFrameWithCache();
    }

    public final void resetControllerIfNotNull() {
        if (midiSequencer != null) midiSequencer.resetController();
    }

    public final boolean isTrackMuted(int trackId) {
        if (midiSequencer == null) return (false);
        // A channel counts as muted when its isSkipped flag is set; without a sequencer or channel
        // the result is false.
        MidiEventInfo ctrl = getEventAt(trackId);
        if (ctrl != null) {
            return ctrl.isSkipped;
        }
        return false;
    }

    public final boolean isTrackSolo(int trackId) {
        if (midiSequencer == null) return (false);
        MidiEventInfo ctrl = getEventAt(trackId);
        if (ctrl != null) {
            return this.midiSequencer.soloChannel == ctrl.channel;
        }
        return false;
    }

    public final void toggleTrackMute(int trackNum) {

        if (midiSequencer == null) return;
        MidiEventInfo event = getEventAt(trackNum);
        if (event == null) return;
        // Muting sets isSkipped and calls setEventValue with 0; unmuting clears it and passes -1.
        if (!event.isSkipped) {
            if (midiSequencer != null) {
                event = getEventAt(trackNum);
                event.isSkipped = true;
                midiSequencer.setEventValue(event, 0);
            }
        } else {
            if (midiSequencer != null) {
                event = getEventAt(trackNum);
                event.isSkipped = false;
                midiSequencer.setEventValue(event, -1);
            }
        }
    }

    public void setSoloTrack(int i) {
        if (midiSequencer == null) return;
        int solo = -1;
        // With format 0, i indexes track 0's channel id list; otherwise the channel of track i's
        // current event is used. Choosing the current solo channel again clears it: soloChannel 3
        // and channel 3 give -1.
        if (getMidiFormatType() == 0) {
            solo = (Integer) midiSequencer.getTrack(0).getChannelIds().get(i);
        } else {
            MidiEventInfo cd = midiSequencer.currentEventOf(midiSequencer.getTrack(i));
            if (cd != null) solo = cd.channel;
        }

        //solo is holding event type
        if (this.midiSequencer.soloChannel == solo) this.midiSequencer.soloChannel = -1;
        else this.midiSequencer.soloChannel = solo;
        midiSequencer.saveMidi();
    }

    /**
     * Clears the lyric cursor, resets the controller and rewinds it when one exists.
     */
    public final void resetKaraoke() {
        lyricsCursor = 0;
        midiSequencer.resetController();
        if (midiSequencer.playbackController != null) {
            midiSequencer.playbackController.rewind();
        }
    }

    public int getMidiFormatType() {
        if (midiSequencer != null) {
            return getMidiSequencer().getMidiFormatType();
        }
        // Without a sequencer the format reads as 0.
        return 0;
    }

    public void setDisplayTrack(int newTrack) {
        displayTrack = newTrack;
        // Format 0 stays on track 0 and switches to the channel at that index; other formats
        // switch to the track and its first channel.
        if (midiSequencer.getMidiFormatType() == 0)
        {
            setTrackAndChannel(0, getChannelIndex(displayTrack));
        } else {
            Track track = midiSequencer.getTrack(newTrack);
            int new_index = midiSequencer.firstChannelOf(track);
            setTrackAndChannel(newTrack, new_index);
        }
    }

    private int getChannelIndex(int trackNum) {
        Track track = null;
        // Only format 1 uses trackNum as a track number and returns its first channel id, or -1
        // for no track; any other format reads track 0's channel list at that index.
        if (midiSequencer.getMidiFormatType() == 1) {
            track = midiSequencer.getTrack(trackNum);
            if (track != null) return (track.getChannelIdAt(0));
            return -1;
        }
        return (midiSequencer.getTrack(0).getChannelIdAt(trackNum));
    }

    private void setTrackAndChannel(int keytoplay, int keyIndex) {
        resetController();
        midiSequencer.setTrack(keytoplay);
        midiSequencer.setChannel(keyIndex);
        MidiPlayer2 s = midiSequencer;
        int oldState = s.playerState;
        // With a track monitor, the first locked block sets playerState 6 and wakes the monitors;
        // the second resets the controller, restarts the monitors and restores the earlier state,
        // notifying before and after.
        if (s.trackMonitor != null) {
            synchronized (s.lock) {
                s.playerState = 6;
                s.notifyMonitors();
            }
            synchronized (s.lock) {
                s.resetController();
                if (s.monitoringEnabled) s.startMonitors();
                s.notifyMonitors();
                s.playerState = oldState;
                s.notifyMonitors();
            }
        }
        resetController();
    }

    public void getLyrics() {
        if (!getMidiSequencer().karaokeDetected) return;
        MidiPlayer2 player = getMidiSequencer();
        int pp = 0;
        if (player.playbackController != null) {
            // pp is the tick the lyric search starts from; without a controller it is 0.
            pp = player.playbackController.getLastTick();
        }
        int t_number = getMidiSequencer().karaokeTrack;
        MidiEvent cd = midiSequencer.getTrack(t_number).getEvent(0);
        MidiEvent previous = cd;
        // Walks the karaoke track's event chain from its first event. If no matching event
        // follows, nothing changes; if the first event already matches, previous is that event
        // itself.
        while (true) {
            if (cd == null) {
                previous = null;
                break;
            }
            // lyric or text meta event at or after the current position
            if (cd.startOffset >= pp && cd.eventType == 0xff && (cd.metaEventType == 0x01 || cd.metaEventType == 0x05))
                break;
            MidiEvent next = cd.nextInSequence;
            previous = cd;
            cd = next;
        }
        if (previous == null) return;
        // lyricsStart comes from the label length of the event just before the next text or lyric
        // meta event.
        lyricsStart = previous.labelLength;
        UiUtils.sendMessageType(handler, 10007);
    }

    public final int prepareSequencer() {
        if (getMidiSequencer().getCurrentTrackObject() == null) {
            UiUtils.sendMessageType(handler, 20017);
            rewindPlayback();
        }
        getMidiSequencer().stopMonitors();
        getMidiSequencer().collectChordNotes();
        // The returned value is the controller position in whole seconds, from computeDuration.
        int totalSeconds = computeDuration();
        getLyrics();
        drawFrame();
        return (totalSeconds);
    }

    /**
     * ticksToMicros yields microseconds, so ccMs and Tt are in µs despite the names. Example:
     * 90,500,000 µs gives pausePosition 90,500 ms, an elapsed text of 90,500 ms and a return value
     * of 90.
     */
    private int computeDuration() {
        long ccMs = 0;
        long Tt = 0;

        try {
            MidiPlayer2 player = midiSequencer;
            ccMs = player.ticksToMicros(null, 0L, player.playbackController != null ? player.playbackController.getPosition() : 0L);
            MidiPlayer2 current = midiSequencer;
            // When a current track exists, the controller is dereferenced here to read its current
            // event start.
            if (current.getCurrentTrackObject() != null) {
                Tt = current.ticksToMicros(null, 0L, current.playbackController.getCurrentEvent().startOffset);
            }
        } catch (Exception ex) {
            Logger.getLogger(MidiPlayerView.class.getName()).log(Level.SEVERE, null, ex);
        }
        MidiPlayer2 player = midiSequencer;
        int tt = (int) ccMs;
        // pausePosition is derived from the controller's start tick, so a following start or seek
        // begins there.
        player.pausePosition = tt / 1000;
        elapsedTimeStr = (FileUtils.formatDuration(ccMs / 1000, 1.0));
        clockTimeStr = (FileUtils.formatDuration(midiSequencer.getTotalDuration(), 1.0));
        updateClockDisplay();
        updateSequenceClock();
        // Both fractions are in milliseconds over the total duration; a total of 0 makes them
        // infinite or NaN.
        progressFraction = ((double) ccMs / 1000.0) / midiSequencer.getTotalDuration();
        secondaryProgress = ((double) Tt / 1000.0) / midiSequencer.getTotalDuration();
        updateProgress();

        return tt / 1000000;
    }

    public void pausePlayback() {
        if (midiSequencer == null) return;
        // Acts only while playing or paused.
        if (!midiSequencer.isPlaying() && !midiSequencer.isPaused()) return;
        try {
            // The clock and elapsed texts are saved before the loops stop, so the non-playing
            // branch of timeLoop keeps showing them.
            if (midiSequencer.trackMonitor != null)
                pendingClock = FileUtils.formatDuration(midiSequencer.trackMonitor.waitedMicros / 1000, midiSequencer.playbackRate);
            if (midiSequencer.isPlaying())
                pendingElapsed = FileUtils.formatDuration(midiSequencer.elapsedMs, midiSequencer.playbackRate);
            signalTickLoop();
            wakeTimeLoop();
            midiSequencer.pause();
        } catch (Exception ex) {
        }
        // isPaused is set even when stopping or pausing failed.
        isPaused = true;
    }

    public final void resumePlayback() {
        if (midiSequencer == null) return;
        // Only playerState 3 or 4 resumes: the time thread, then the player, then the tick loop.
        if (midiSequencer.playerState == 3 ||
                midiSequencer.playerState == 4) {
            try {
                startTimeThread();
                midiSequencer.resume();
                startPlayback();
            } catch (Exception ex) {
            }
            isPaused = false;
        }
    }

    public void stopPlayback() {
        // Player stop and display reset happen only in playerState 1, 3 or 6; both loops are
        // signalled and the controller reset in every case.
        if (midiSequencer != null &&
                (midiSequencer.playerState == 1 ||
                        midiSequencer.playerState == 3 ||
                        midiSequencer.playerState == 6)) {
            resetController();
            midiSequencer.stop();
            elapsedTimeStr = "00:00";
            clockTimeStr = "00:00";
            updateClockDisplay();
            updateSequenceClock();
            progressFraction = 0;
            tempoRatio = 0;
            loopStart = 0;
            loopEnd = 0;
        }
        signalTickLoop();
        wakeTimeLoop();
        resetController();
    }

    /**
     * ms is player time, already divided by playbackRate. Under the sequencer's lock the player is
     * released, recreated and seeked; state 6 starts playing again, any other state becomes 2.
     * Display indices and lyric offsets are reset afterwards.
     */
    private void seekTo(int ms) {
        if (midiSequencer == null) return;
        updateTrackLabel();
        if (midiSequencer.playerState == 1)
            midiSequencer.setWaiting();
        resetController();
        MidiPlayer2 s = midiSequencer;
        synchronized (s.lock) {
            if (s.karaokeDetected) {
                UiUtils.sendMessageType(s.handler, 10000);
            }
            s.pausePosition = ms;
            try {
                s.resetController();
                s.releasePlayer();
                s.createPlayer();
                s.duration = s.getTotalDuration();
                s.mediaPlayer.seekTo(s.pausePosition);
                if (s.playerState == 6) {
                    s.playerState = 1;
                    if (s.monitoringEnabled) {
                        s.startMonitors();
                    }
                    s.mediaPlayer.start();
                } else {
                    s.playerState = 2;
                }
                // The handler receives a message whose bundle carries "player" set to 1.
                Message message = s.handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("player", 1);
                message.setData(bundle);
                s.handler.sendMessage(message);
            } catch (Exception e) {
            }
            s.notifyMonitors();
        }
        updateClockDisplay();
        updateSequenceClock();
        progressFraction = 0;
        lyricsCursor = 0;
        lyricsStart = 0;
        lyricsEnd = 0;
        titleLength = 0;
        playIndex = 0;
        lastPlayIndex = -1;
        maxEventIndex = 0;
        lyricsCursor = 0;
        getMidiSequencer().resetController();
        UiUtils.sendMessageType(handler, 10001);
        UiUtils.sendMessageType(handler, 10007);
    }

    public long getPlayerRealPosition() {
        MidiPlayer2 sequencer = midiSequencer;
        if (sequencer.mediaPlayer != null) {
            long position = sequencer.mediaPlayer.getCurrentPosition();
            double rate = sequencer.playbackRate;
            // Example: a player position of 30,000 ms at rate 1.5 gives 45,000.
            long realPosition = (long) (position * rate);
            return realPosition;
        }
        return 0;
    }

    public void setSynthVolume(float synthVolume) {
    }

    private MidiEventInfo getEventAtImpl(Track track, int trackno) {
        // Format 0 takes the channel whose id sits at index trackno in track 0; other formats take
        // the track's first channel id through getChannelIndex.
        return midiSequencer.getMidiFormatType() == 0 ? track.getChannel(track.getChannelIdAt(trackno))
                : track.getChannel(getChannelIndex(trackno));
    }

    public final MidiEventInfo getEventAt(int trackno) {
        Track track = getTrackAt(trackno);
        if (track != null) {
            return getEventAtImpl(track, trackno);
        }
        return null;
    }

    public final Track getTrackAt(int i) {
        // Format 0 keeps all channels in track 0, so the index is ignored there.
        return (midiSequencer.getMidiFormatType() == 0 ? midiSequencer.getTrack(0) : midiSequencer.getTrack(i));
    }

    public String getElapsedTimeStr() {
        return FileUtils.formatDuration(midiSequencer.elapsedMs, midiSequencer.playbackRate);
    }

    public int getElapsedTime() {
        // Example: elapsedMs 40,000 at rate 1.5 gives 60,000.
        int elapsedTime = (int) (midiSequencer.elapsedMs * midiSequencer.playbackRate);
        return elapsedTime;
    }

    public final void seekToMs(long ms) {
        // Turns scaled time back into player time. Example: 60,000 ms at rate 2.0 seeks to 30,000.
        seekTo((int) (ms / midiSequencer.playbackRate));
    }

    public final void seekAndUpdateClock(long ms) {
        seekToMs(ms);
        // This stores the player position that seekToMs seeks to, so the clock shows the
        // requested position.
        midiSequencer.elapsedMs = (int) (ms / midiSequencer.playbackRate);
        elapsedTimeStr = FileUtils.formatDuration(midiSequencer.elapsedMs, midiSequencer.playbackRate);
        pendingElapsed = FileUtils.formatDuration(midiSequencer.elapsedMs, midiSequencer.playbackRate);
        updateSequenceClock();
    }

    /**
     * Scales the header's time division by rate, writes the changed bytes back to the player's
     * file and reloads the header. Example: 480 ticks per beat at rate 1.25 becomes 600.
     */
    public final void setPlaybackRate(double rate) {
        MidiPlayer2 player = midiSequencer;
        MidiFile sequence = player.sequence;
        // the time division is stored in bytes 12 and 13 of the file header
        byte[] division = FileUtils.copyOfRange(sequence.originalBytes, 12, 2);
        int[] divisionBytes = new int[2];
        divisionBytes[0] = division[0] & 0xff;
        divisionBytes[1] = division[1] & 0xff;
        // A set top bit marks an SMPTE time division; then only the header is reloaded and the
        // rate stored, and the file is not rewritten.
        int smpte = divisionBytes[0] & 0x80;
        // Clearing the flag bit leaves the 15-bit ticks-per-beat value for intsToShort.
        divisionBytes[0] &= 0x7f;
        int newDivision;
        if (smpte == 0) {
            newDivision = (int) (FileUtils.intsToShort(divisionBytes) * rate);
        } else {
            if (smpte != 0) {
                player.loadHeader();
                player.playbackRate = rate;
                midiSequencer.resetController();
                return;
            }
            newDivision = 0;
        }
        byte[] encoded = FileUtils.intToBytes(newDivision, 2);
        for (int x = 0; x < 2; x++) {
            // The division is read from originalBytes and written into rawBytes at header offsets
            // 12 and 13.
            sequence.rawBytes[x + 12] = encoded[x];
        }
        sequence.header.ticksPerBeat = newDivision;
        // sequence.directory and sequence.fileName were set to the player's directory and file
        // when the file was loaded, so this rewrites the same file the player reads.
        File file = new File(sequence.directory + "/" + sequence.fileName);
        FileUtils2.copyStreamToFile(new ByteArrayInputStream(sequence.rawBytes), file);
        // loadHeader runs after the write, so the player reads the new division.
        player.loadHeader();
        player.playbackRate = rate;
        midiSequencer.resetController();
    }

    public MidiPlayer2 getMidiSequencer() {
        return midiSequencer;
    }

    public boolean isAboveRange() {
        return (false);
    }

    public boolean isBelowRange() {
        return (false);
    }

    public final String setLoopStart() {
        // The scaled position also becomes pausePosition, so the next start or seek begins at the
        // loop start.
        loopStart = (int) (midiSequencer.elapsedMs * midiSequencer.playbackRate);
        midiSequencer.pausePosition = (int) loopStart;
        return elapsedTimeStr;
    }

    public final String setLoopEnd() {
        loopEnd = (int) (midiSequencer.elapsedMs * midiSequencer.playbackRate);
        return elapsedTimeStr;
    }

    public void setMidiFileVolume(int vp) {
        if (midiSequencer == null) return;
        // The percentage becomes a 0 to 1 factor for both channels and is saved in preferences.
        // Example: 75 gives 0.75.
        float volume = (float) (vp / 100.0);
        if (midiSequencer != null) midiSequencer.setVolume(volume, volume);
        midiSequencer.volume = volume;
        PreferenceHelper.setMidiVolume(activity, volume);
    }

    public final void updateSequenceClock() {
        UiUtils.sendStringMessage(handler, 10004, "clock_value", elapsedTimeStr);
    }

    private void updateTempoDisplay() {
        tempoText = "0";
        // The stored bpm is divided by 1000 with integer division; 120,000 gives 120.
        int bpm = midiSequencer.bpm / 1000;
        if (midiSequencer != null) {
            if (playbackMode == 1) {
                bpm = midiSequencer.bpm / 1000;
                tempoText = ("" + bpm);
            } else {
                if (playbackMode == 0) {
                    if (midiSequencer.trackMonitor != null) {
                        // Mode 0 takes the tempo from the track monitor, truncated by
                        // truncateToTenth, when a monitor exists.
                        int tkw = (int) midiSequencer.trackMonitor.tempo;
                        tkw = FileUtils.truncateToTenth(tkw);
                        bpm = tkw / 1000;
                        tempoText = ("" + bpm);
                    }
                }
            }
        }
        String extraText = "";

        // Example: rate 0.8 gives the prefix "80% x".
        if (midiSequencer.playbackRate != 1)
            extraText += ((int) (midiSequencer.playbackRate * (100)) + "% x");

        // With a non-zero bpm the text is the scaled value alone, so 120 at rate 0.8 gives "96
        // BPM"; only a bpm of 0 uses the rate prefix, as in "80% x0 BPM".
        if (bpm != 0) {
            int rBpm = (int) (midiSequencer.playbackRate * bpm);
            tempoText = ("" + rBpm + " BPM");
        } else tempoText = extraText + tempoText + " BPM";

        UiUtils.sendStringMessage(handler, 10006, "tempo_value", tempoText);
    }

    public final void refreshTrackLabel() {
        updateTrackLabel();
    }

    public final void updateTrackLabel() {
        String ct;
        // Format 0 tracks have no names here, so the label repeats the index, as in "2. Track 2";
        // a second message always carries "Track " and the index.
        if (midiSequencer.getMidiFormatType() == 0) {
            ct = (displayTrack + ". Track " + displayTrack);
        } else {
            ct = getTrackAt(displayTrack).getName();
        }
        UiUtils.sendStringMessage(handler, 10005, "track_value", ct);
        ct = ("Track " + displayTrack);
        UiUtils.sendStringMessage(handler, 10012, "track_num", ct);
    }

    public final void updateProgress() {
        // Both values round up: 0.251 gives 26. They go out as two messages with the same code,
        // under different keys.
        int progress = (int) Math.ceil(progressFraction * 100);
        int secondaryProgress = (int) Math.ceil(this.secondaryProgress * 100);
        UiUtils.sendIntMessage(handler, 10002, "progress", progress);
        UiUtils.sendIntMessage(handler, 10002, "secProgress", secondaryProgress);
    }
}
