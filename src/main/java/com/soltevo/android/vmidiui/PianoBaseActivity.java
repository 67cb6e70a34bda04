/*
 * Base activity for a MIDI player screen: onCreate inflates the main layout, wires the play, menu
 * and seek controls, builds a MidiPlayerView for currentFilename through createPlayer, and
 * setupLayout then adds overlays built in code (touch areas, a lyrics panel, start and end
 * buttons) to mainLayout. The Handler built in setupViews connects player and screen: the player
 * is given that handler, and handleMessage dispatches on the bundle's message_type to progress,
 * clock, tempo, lyric highlighting, dialogs and loading state, then on an optional state value to
 * restart playback. Lyric highlighting shares lyricsCursor, lyricsStart and lyricsEnd on the
 * player with lyricsText and the static scrollOffset here. Choosing a file goes through
 * openFileBrowser and onActivityResult, which rebuilds the player while holding fileLoadLock. Many
 * public methods are empty here and serve as hooks for subclasses.
 */
package com.soltevo.android.vmidiui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.midi.MidiEventInfo;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.Track;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.resources.R;
import com.soltevo.android.utils.AppResources;
import com.soltevo.android.utils.DismissListener;
import com.soltevo.android.utils.FileBrowserActivity3;
import com.soltevo.android.utils.FileDbHelper;
import com.soltevo.android.utils.FileUtils;
import com.soltevo.android.utils.MenuActivity;
import com.soltevo.android.utils.OpenUrlAndDismissListener;
import com.soltevo.android.utils.PlaybackController;
import com.soltevo.android.utils.PrivacyPolicy;
import com.soltevo.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PianoBaseActivity extends MenuActivity {
    public static final String logTag = "com.soltevo.android.vmidiui.a";

    /**
     * Vertical lyric scroll position in pixels. scrollLyricsForward adds to it, showLyricsEnd sets
     * it, and resetLyricsText and reloadPlayer put it back to 0. Being static, it is one value
     * shared by every instance of this class.
     */
    public static int scrollOffset;

    /**
     * True while the user drags the progress bar; handleMessage skips progress updates (type
     * 10002) meanwhile, so player reports do not move the thumb under the finger.
     */
    public boolean seeking=false;
    public boolean pendingAction = false;
    private RelativeLayout middleToolbarBottom;
    public int screenHeight, screenWidth;

    /**
     * Mirrors the lyrics panel state that hideLyrics and showLyrics set.
     */
    public boolean lyricsHidden = false;

    /**
     * Saved and restored under the key currProgNum.
     */
    public int instrumentIndex = 0;

    /**
     * Round-tripped through saved state under the key first.
     */
    public boolean firstRun = false;
    private RelativeLayout lyricsBackground;

    public RelativeLayout mainLayout;
    public Button startButton;
    public Button endButton;
    public Button okButton;
    public Button extraButton;
    public TextView trackNameView;
    public TextView titleView;
    public TextView userChordsView, songChordsView;
    public TextView midiClockView;
    public TextView seqClockView;
    public TextView tempoView;
    public VMidiDisplayTrackView trackView;
    public ImageButton playButton;
    public ImageButton menuButton;
    public RelativeLayout mediaContainer, menuBar, seekbarLayout;
    public TextView lyricsView;
    public LyricsScrollView lyricsScroll;
    public ImageButton leftTouchArea;
    public ImageButton rightTouchArea;
    /**
     * Flags tracking which overlays are up: the start/end buttons, the track list, and whether the
     * instrument list is closed.
     */
    public boolean startEndHidden = true;
    public boolean trackListHidden = true;
    public boolean onMainScreen = true;
    public ListView trackListView, instrumentList;
    public RelativeLayout trackListFooter, okContainer;

    public int pendingTick = 0;
    public int pendingSeek = 0;
    /**
     * Starts true and is set true again by resetPlayButton and restartPlayback.
     */
    public boolean restartPending = true;

    public ProgressBar progressBar;
    public ProgressDialog loadingDialog;
    public View bottomAnchor;
    public PlaybackController playbackController;
    public boolean restoring;

    public int timeoutMillis = 60000;
    /**
     * Path given to the next MidiPlayerView built by createPlayer. It is filled from saved state
     * or a file browser result and cleared by openFileBrowser, so it is null while a choice is
     * pending; the favorites menu entry also stores it.
     */
    public String currentFilename = null;

    public int lastLyricIndex = 0;

    public MidiPlayerView playerView = null;


    /**
     * Adopts a player view kept across a configuration change. The handler is set before
     * initialize, so the player already holds it for every later step; then the sequencer is
     * prepared, the frame drawn and playback started, in that order. Message 10001, which
     * handleMessage turns into resetLyricsText, is sent only when the sequencer reports ready.
     */
    public void attachPlayer(MidiPlayerView midiPlayerView) {
        initialized=true;
        playerView = midiPlayerView;
        playerView.handler = handler;

        playerView.initialize();

        playerView.prepareSequencer();
        playerView.refreshFrame();

        playerView.startPlayback();
        boolean ready = playerView.getMidiSequencer().ready;
        if (ready) {
            UiUtils.sendMessageType(handler, 10001);
        }
    }

    public final void hideStartEndButtons() {
        startEndHidden = true;
        startButton.setVisibility(View.INVISIBLE);
        endButton.setVisibility(View.INVISIBLE);
    }

    /**
     * showTrackSelector builds the track list and its footer lazily, so this does nothing until
     * the selector has opened once.
     */
    public final void hideTrackList() {
        if (trackListView != null) {
            trackListView.setVisibility(View.INVISIBLE);
            trackListFooter.setVisibility(View.INVISIBLE);
            trackListHidden = true;
        }
    }

    /**
     * Does nothing while instrumentList is null; otherwise it also hides the OK container and
     * marks the main screen as current.
     */
    public final void hideInstrumentList() {
        if (instrumentList != null) {
            instrumentList.setVisibility(View.INVISIBLE);
            okContainer.setVisibility(View.INVISIBLE);
            onMainScreen = true;
        }
    }

    /**
     * Sets the lyrics view's background drawable alpha to 0 as well as hiding the panel;
     * showLyrics sets that alpha to 180 of 255.
     */
    public final void hideLyrics() {
        lyricsView.getBackground().setAlpha(0);
        lyricsBackground.setVisibility(View.INVISIBLE);
        lyricsHidden = true;
    }


    /**
     * The panel opens whenever the sequencer reports ready, and no other lyrics check is made
     * here. When the sequencer is not ready, the toast shows only if showError is true, so
     * applyScreenSettings, which passes false, stays silent.
     */
    public void showLyrics(boolean showError) {
        if (playerView.getMidiSequencer().ready) {
            lyricsView.getBackground().setAlpha(180);
            lyricsBackground.setVisibility(View.VISIBLE);
            lyricsHidden = false;
        } else if(showError) {
            UiUtils.showToast(this, "No lyrics found", Gravity.TOP, Toast.LENGTH_LONG);
        }
    }

    protected TrackListController trackAdapter;
    protected InstrumentListController instrumentAdapter;
    public  Handler handler;

    /**
     * On first use, builds a list overlay under the menu bar with an OK footer to its right; on
     * every call it refills the list with one row per visible track and shows it.
     * checkReady(false) returns quietly when nothing is loaded, which also guarantees a sequencer
     * exists for the format 0 branch. Four parallel lists get exactly one entry each per shown row
     * and are handed to a new TrackListController; format types other than 0 and 1 give an empty
     * list.
     */
    public final synchronized void showTrackSelector() {
        if (!checkReady(false)) return;
        if (trackListView == null) {
            trackListView = new ListView(this);
            trackListView.setScrollbarFadingEnabled(false);
            trackListView.setId(77777);
            // Width is the track view's width plus 2 pixels and height is half the player view's
            // height. Both are read now, so a view that has not been laid out yet gives 0.
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(trackView.getWidth() + 2, playerView.getHeight() / 2);
            lp3.addRule(RelativeLayout.BELOW, menuBar.getId());
            lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(trackListView, lp3);
            okButton = new Button(this);
            okButton.setBackgroundResource(R.drawable.round_off_button);
            okButton.setTextSize(10);
            okButton.setText("OK");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTrackList();
                }
            });
            // A 42 dp button is centred in a 48 dp footer; at density 2.0 that is 84 by 84 pixels
            // inside 96 by 96.
            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams((int) (42 * getResources().getDisplayMetrics().density), (int) (42 * getResources().getDisplayMetrics().density));
            lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout rl6 = new RelativeLayout(this);
            rl6.setBackgroundResource(R.drawable.round_bottom);
            rl6.addView(okButton, lp4);
            trackListFooter = rl6;
            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams((int) (48 * getResources().getDisplayMetrics().density), (int) (48 * getResources().getDisplayMetrics().density));
            // RIGHT_OF refers to the list's id, which is why the list got the fixed id 77777
            // before this rule.
            lp5.addRule(RelativeLayout.RIGHT_OF, trackListView.getId());
            lp5.addRule(RelativeLayout.BELOW, menuBar.getId());
            mainLayout.addView(rl6, lp5);
        }
        ArrayList<String> trackNames = new ArrayList<String>();
        ArrayList<Integer> channels = new ArrayList<Integer>();
        ArrayList<String> instruments = new ArrayList<String>();
        ArrayList<Integer> instrumentTypes = new ArrayList<Integer>();
        // For format 1 files there is one candidate row per track, described by that track's
        // current event.
        if ((playerView.getMidiSequencer() != null) && (playerView.getMidiFormatType() == 1)) {
            for (int i = 0; i < playerView.getMidiSequencer().getTrackTotal(); i++) {
                Track track = playerView.getMidiSequencer().getTrack(i);
                // -1 marks an unknown channel or program when the track has no current event.
                int channel = -1;
                int instrumentType = -1;
                MidiEventInfo evt = playerView.getMidiSequencer().currentEventOf(track);
                if (evt != null) {
                    channel = evt.channel;
                    instrumentType = playerView.getMidiSequencer().getProgram(channel);
                }
                boolean displayTrack = true;
                // With the notes-only preference on, a track is dropped unless it has notes and
                // both its channel and program are known.
                if (PreferenceHelper.isOnlyTracksWithNotes(hostActivity) && !(playerView.getMidiSequencer().getTrack(i).hasNotes && (channel != -1) && (instrumentType != -1))) {
                    displayTrack = false;
                }
                // A channel that reports isPercussion() counts as percussion, both in this filter
                // and in the labels below.
                if (PreferenceHelper.isOnlyTracksWithoutPercussion(hostActivity)) {
                    if ((evt != null) && evt.isPercussion()) {
                        displayTrack = false;
                    }
                }
                if (!displayTrack) continue;
                // Stores the track index i, not the MIDI channel, and only for shown rows, so row
                // positions and track numbers can differ once filters drop tracks.
                channels.add(i);
                String instrumentLabel = playerView.getMidiSequencer().getTrack(i).name;
                // Example: track 3 named Bass is labelled 3. Bass, and an unnamed track 3 is
                // labelled 3. Track 3.
                instrumentLabel = instrumentLabel != null ? (i + ". " + instrumentLabel) : (i + ". Track " + i);
                if ((evt != null) && (evt.isPercussion())) {
                    instruments.add("Percussion");
                    instrumentTypes.add(R.drawable.drum1);
                } else if (i == playerView.getMidiSequencer().karaokeTrack) {
                    instrumentLabel += " (Lyrics)";
                    // Only programs 0 through 126 index INSTRUMENT_NAMES here; any other value,
                    // including -1, gives an empty name.
                    if ((instrumentType >= 0) && (instrumentType < 127)) {
                        instruments.add("" + DebugFlags.INSTRUMENT_NAMES[instrumentType]);
                    } else {
                        instruments.add("");
                    }
                    instrumentTypes.add(R.drawable.microphone);
                } else {
                    if ((instrumentType >= 0) && (instrumentType < 127)) {
                        instruments.add("" + DebugFlags.INSTRUMENT_NAMES[instrumentType]);
                        instrumentTypes.add(DebugFlags.INSTRUMENT_ICONS[instrumentType]);
                    } else {
                        // With no usable program, track 0 gets the clef icon and any other track
                        // gets 0 as its icon value.
                        if (i == 0) {
                            instruments.add("");
                            instrumentTypes.add(R.drawable.cleft);
                        } else {
                            instruments.add("");
                            instrumentTypes.add(0);
                        }
                    }
                }
                trackNames.add(instrumentLabel);
            }
        } else if (playerView.getMidiFormatType() == 0) {
            Track t = playerView.getMidiSequencer().getTrack(0);
            for (int i = 0; i < t.getChannels().size(); i++) {
                MidiEventInfo evt = t.getChannels().get(i);
                int channel = evt.channel;
                int instrumentType = playerView.getMidiSequencer().getProgram(channel);
                boolean displayTrack = true;
                // Unlike the format 1 branch, hasNotes is not checked here; only a known channel
                // and program are required.
                if (PreferenceHelper.isOnlyTracksWithNotes(hostActivity) && !((channel != -1) && (instrumentType != -1))) {
                    displayTrack = false;
                }
                if (PreferenceHelper.isOnlyTracksWithoutPercussion(hostActivity)) {
                    if ((evt != null) && evt.isPercussion()) {
                        displayTrack = false;
                    }
                }
                if (!displayTrack) continue;
                channels.add(i);

                // Format 0 rows have no stored names, so each label is just the position, such as
                // 2. Track 2.
                String instrumentLabel = i + ". Track " + i;
                trackNames.add(instrumentLabel);
                if ((evt != null) && (evt.isPercussion())) {
                    instruments.add("Percussion");
                    instrumentTypes.add(R.drawable.drum1);
                } else {
                    if ((instrumentType >= 0) && (instrumentType < 127)) {
                        instruments.add(DebugFlags.INSTRUMENT_NAMES[instrumentType]);
                        instrumentTypes.add(DebugFlags.INSTRUMENT_ICONS[instrumentType]);
                    } else {
                        instruments.add("");
                        instrumentTypes.add(0);
                    }
                }
            }
        }
        // Clears the previous controller's view binder and item click listener and empties its
        // rows before a new controller takes over the same list view.
        if (trackAdapter != null) {
            if (trackAdapter.adapter != null) {
                trackAdapter.adapter.setViewBinder(null);
                trackAdapter.listView.setOnItemClickListener(null);
                trackAdapter.rows.clear();
            }
        }
        trackAdapter = new TrackListController(trackNames.toArray(new String[trackNames.size()]),
                FileUtils.toIntArray(channels),
                instruments.toArray(new String[instruments.size()]),FileUtils.toIntArray(instrumentTypes),
                R.layout.file_row_tracks,
                R.id.INSTRUMENT_TYPE,
                R.id.TRACK_NAME,
                R.id.TRACK_NUM,
                R.id.INSTRUMENT_NAME,
                R.id.CHANNEL_INDEX,
                trackListView,this,playerView);

        // Closes the instrument list so only one overlay list is open at a time.
        hideInstrumentList();

        if (trackListView != null) {
            trackListView.setVisibility(View.VISIBLE);
            trackListFooter.setVisibility(View.VISIBLE);
            trackListHidden = false;
        }
    }


    public void showStartEndButtons() {
        startEndHidden = false;
        startButton.setVisibility(View.VISIBLE);
        endButton.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the player for the current currentFilename. The old player is stopped, a new one is
     * constructed and the whole of setupLayout runs again; after that the lyric scroll returns to
     * the top and lyricsLoaded is cleared. onActivityResult calls this while holding fileLoadLock.
     */
    public final void reloadPlayer() {
        playerView.stopAll();
        System.gc();

        createPlayer();
        setupLayout();
        scrollOffset = 0;
        lyricsScroll.smoothScrollTo(0, 0);
        lyricsLoaded = false;
    }

    /**
     * Saves the player's path and title plus two activity fields; the keys match those read in
     * onRestoreInstanceState and in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("filename", playerView.midiPath);
        outState.putString("baseFilename", playerView.defaultTitle);
        outState.putBoolean("first", firstRun);
        outState.putInt("currProgNum", instrumentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentFilename = savedInstanceState.getString("filename");
        baseFilename = savedInstanceState.getString("baseFilename");
        firstRun = savedInstanceState.getBoolean("first");
        instrumentIndex = savedInstanceState.getInt("currProgNum");
    }
    /**
     * Registered in onCreate for screen on and screen off broadcasts and unregistered in
     * onDestroy.
     */
    BroadcastReceiver screenReceiver;



    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ScreenReceiver gets a static reference to this activity before registration, and any
        // exception from registering is dropped.
        try {
            ScreenReceiver.activity = this;
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, intentFilter);
        } catch (Exception e) {
            //ignore
        }

        // When the screen is off or the activity is restoring, the task moves to the back and
        // onCreate returns before any layout or player exists. That is why onPause checks
        // playerView for null and onResume tests this same condition.
        if (!ScreenReceiver.screenOn || restoring) {
            moveTaskToBack(true);
            return;
        }

        // Publishes the handler field as it is at this moment; in this class the field is assigned
        // only in setupViews.
        HandlerHolder.handler = handler;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (savedInstanceState != null) {
            // Read here because onRestoreInstanceState runs after onCreate, and createPlayer below
            // needs the path.
            currentFilename = savedInstanceState.getString("filename");
        }
        // A player kept across a configuration change is adopted; otherwise the first-run help is
        // offered.
        final MidiPlayerView lastView = (MidiPlayerView) getLastCustomNonConfigurationInstance();
        if (lastView != null) {
            attachPlayer(lastView);
        } else {
            showFirstTimeHelp();
        }

        // Must be set before createPlayer and the preference reads in setupLayout, which use
        // hostActivity as their context.
        hostActivity = this;

        setContentView(R.layout.main);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mediaContainer = (RelativeLayout) findViewById(R.id.midiview_layout);
        menuBar = (RelativeLayout) findViewById(R.id.menu_bar);
        playButton = (ImageButton) findViewById(R.id.play_button);
        trackNameView = (TextView) findViewById(R.id.track_name);
        trackView = (VMidiDisplayTrackView) findViewById(R.id.track_view);
        seekbarLayout = (RelativeLayout) findViewById(R.id.seekbar_layout);
        bottomAnchor = middleToolbarBottom = (RelativeLayout) findViewById(R.id.middle_toolbar_bottom);
        menuButton = (ImageButton) findViewById(R.id.menu_button);
        tempoView = (TextView) findViewById(R.id.tempo);
        titleView = (TextView) findViewById(R.id.title);
        userChordsView = (TextView) findViewById(R.id.user_chords);
        songChordsView = (TextView) findViewById(R.id.song_chords);

        midiClockView = (TextView) findViewById(R.id.midi_clock);
        seqClockView = (TextView) findViewById(R.id.seq_clock);

        // The lyric scroller and its text view are built in code, not inflated, and
        // setupLyricsView places them; neither one can take focus.
        lyricsScroll = new LyricsScrollView(this);
        lyricsScroll.setHorizontalFadingEdgeEnabled(false);
        lyricsScroll.setVerticalFadingEdgeEnabled(false);
        lyricsScroll.setFocusable(false);
        lyricsScroll.setFocusableInTouchMode(false);
        lyricsView = new TextView(this);
        lyricsView.setBackgroundColor(Color.TRANSPARENT);
        lyricsView.setVerticalFadingEdgeEnabled(false);
        lyricsView.setHorizontalFadingEdgeEnabled(false);
        lyricsView.setFocusable(false);
        lyricsView.setFocusableInTouchMode(false);
        lyricsView.setTextSize(14);

        progressBar = (ProgressBar) findViewById(R.id.prog_bar);
        progressBar.setProgress(0);
        // MULTIPLY tints the bar's progress drawable with the highlight colour from AppConfig.
        progressBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.HIGHLIGHT_LABEL_COLOR), PorterDuff.Mode.MULTIPLY));
        ((SeekBar) progressBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags reach onSeekProgress; the handler's setProgress calls arrive
                // with fromUser false and are ignored here.
                if (fromUser) onSeekProgress();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            // Suspends the handler's progress updates until the finger lifts.
            seeking=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, this class shows the seeking-unavailable toast, then clears seeking
                // and calls onSeekProgress once more.
                showSeekingUnavailable();
             seeking=false;
            onSeekProgress();
            }
        });

        // Transparent buttons that pass raw touches to onLeftTouch and onRightTouch; both return
        // false in this class, so the touch is not consumed.
        rightTouchArea = new ImageButton(this);
        rightTouchArea.setBackgroundColor(Color.TRANSPARENT);
        rightTouchArea.setVisibility(View.VISIBLE);
        rightTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRightTouch(event);
            }
        });

        leftTouchArea = new ImageButton(this);
        leftTouchArea.setBackgroundColor(Color.TRANSPARENT);
        leftTouchArea.setVisibility(View.VISIBLE);
        leftTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onLeftTouch(event);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is filled by onPrepareOptionsMenu and its clicks go to
                // onOptionsItemSelected, so the same code prepares and handles it as the options
                // menu.
                PopupMenu menu = new PopupMenu(PianoBaseActivity.this,menuButton);
                PianoBaseActivity.this.onPrepareOptionsMenu(menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PianoBaseActivity.this.onOptionsItemSelected(item);
                        return true;
                    }
                });
                menu.show();
            }

        });
        // Player construction comes after all the views above are in place, and setupLayout comes
        // after the player, because setupLayout and applyScreenSettings read playerView.
        createPlayer();

        setupLayout();
        initialized=false;

    }




    /**
     * The firstTime flag defaults to true, so help is offered once and the flag is then written as
     * false; commit writes it synchronously before returning.
     */
    public void showFirstTimeHelp() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean firstTime = prefs.getBoolean("firstTime", true);
        if (firstTime) {
            showHelp();
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("firstTime", false);
            editor.commit();
        }
    }


    /**
     * Empty here; showFirstTimeHelp and openHelp call it.
     */
    public void showHelp() {

    }


    /**
     * Stopping also moves the play button back to its docked place and marks a restart as pending.
     */
    public void stopPlayback() {
        playerView.stopPlayback();
        resetPlayButton();
    }





    /**
     * Removes the button and adds it again with fresh rules, so its placement resets. For
     * ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL, RelativeLayout only checks that the second
     * argument is non-zero, so the anchor's id just switches the rule on and the button sits
     * bottom-centre of mainLayout. The id 1001 is set after the button is added again.
     */
    public void resetPlayButton() {
        mainLayout.removeView(playButton);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, bottomAnchor.getId());
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL, bottomAnchor.getId());
        mainLayout.addView(playButton, lp3);
        playButton.setId(1001);
        restartPending = true;
    }

    /**
     * Each step is guarded because onCreate can return before any player exists; the player is
     * stopped first and then paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playerView != null) stopPlayback();
        if (playerView != null) {
            playerView.pausePlayback();
        }
    }


    /**
     * Rewinds, puts the play button back with placePlayButton and zeroes lyricsCursor, so lyric
     * colouring starts again from the first character; chord notes are gathered again when a
     * sequencer exists. Menu restarts and message states 2 and 10 call this.
     */
    public void restartPlayback() {
        restartPending = true;

        playerView.rewindPlayback();
        placePlayButton();
        playerView.lyricsCursor = 0;
        if (playerView.getMidiSequencer() != null) {
            playerView.getMidiSequencer().collectChordNotes();

        }
    }

    public void onPlaybackStopped() {

    }

    /**
     * Uses the same removal and rules as resetPlayButton, but with the player view's id as the
     * non-zero switch, and leaves restartPending alone.
     */
    public void placePlayButton() {
        mainLayout.removeView(playButton);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, playerView.getId());
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL, playerView.getId());
        mainLayout.addView(playButton, lp3);
        playButton.setId(1001);
    }

    /**
     * Pauses while the sequencer is playing or waiting. State 3 resumes; otherwise message 10001
     * resets the lyrics before playback starts from the top.
     */
    public void togglePlayback() {
        if ((playerView.getMidiSequencer() != null) && ((playerView.getMidiSequencer().isPlaying() || (playerView.getMidiSequencer().isPaused()))))  {
            playerView.pausePlayback();
            return;
        }
        // Without a loaded file there is nothing to play.
        if (playerView.getMidiSequencer() == null) return;

        if (playerView.getMidiSequencer().playerState == 3) {
            playerView.resumePlayback();
        } else {
            UiUtils.sendMessageType(handler, 10001);
            playerView.startPlaybackNow();
        }
        // onPlaybackStopped, empty here, runs after each start or resume; the pause branch returns
        // before reaching it.
        onPlaybackStopped();
    }





    /**
     * Resumes the player when the screen is on and the activity is not restoring, the case in
     * which onCreate made one.
     */
    @Override
    public void onResume() {
        if (ScreenReceiver.screenOn && !restoring) {
            playerView.resumePlayback();
        }
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }




    /**
     * In this class every release of the progress bar shows this toast; a subclass can override
     * it.
     */
    public void showSeekingUnavailable() {

        UiUtils.showShortToast(hostActivity,  "Song Seeking Available in Pro Version");
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null for an id that is not in the menu, so each item here must already
        // exist after super.onPrepareOptionsMenu. The ids are the MenuIds constants minus 1, the
        // same offset that handleMenuItem uses.
        menu.findItem(MenuIds.MENU_HELP - 1).setIcon(R.drawable.help2_menu);
        menu.findItem(MenuIds.MENU_SETTINGS - 1).setIcon(R.drawable.settings_menu);
        menu.findItem(MenuIds.MENU_INFO - 1).setIcon(R.drawable.info1_menu);
        menu.findItem(MenuIds.MENU_ABOUT - 1).setIcon(R.drawable.info3_menu);
        menu.findItem(MenuIds.MENU_QUIT - 1).setIcon(R.drawable.quit_menu);

        // The uninstall item is looked up only when the app is registered.
        if (com.soltevo.android.constants.AppConfig.isRegistered) {
            menu.findItem(MenuIds.MENU_UNINSTALL - 1).setIcon(R.drawable.uninstall_menu);
        }

        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration in onCreate.
        unregisterReceiver(screenReceiver);
    }


    /**
     * Hooks for the two touch areas; returning false leaves the event unconsumed.
     */
    public boolean onLeftTouch(MotionEvent e) {
        return false;
    }


    public boolean onRightTouch(MotionEvent e) {
        return false;
    }

    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
        // The item goes to handleMenuItem before super, and the method always reports it as
        // handled.
        int itemNo = item.getItemId();
           handleMenuItem(itemNo);
        super.onOptionsItemSelected(item);

    	return true;
    	}

        @Override
        public void finish() {
            super.finish();
        }

        public void selectInstrument(int program, boolean withLoading) {
        }


    /**
     * Colours the lyric text from lyricsCursor up to lyricsEnd and scrolls down one line height
     * for each newline in that range, then moves the cursor to lyricsEnd so the next call handles
     * only new text. Nothing happens unless lyricsEnd is more than one character past lyricsStart
     * and the cursor is behind lyricsEnd. It needs lyricsText from an earlier resetLyricsText; the
     * handler's 10007 branch swallows any exception thrown here.
     */
    public final void scrollLyricsForward() {
        if ((playerView.lyricsEnd > playerView.lyricsStart+1) && (playerView.lyricsCursor < playerView.lyricsEnd)) {
            ForegroundColorSpan col = new ForegroundColorSpan(Color.parseColor(AppConfig.HIGHLIGHT_BORDER_COLOR));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its
            // edges; each call adds a new span object, so colour already applied stays.
            lyricsText.setSpan(col, playerView.lyricsCursor, playerView.lyricsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final Pattern numberPattern = Pattern.compile("\n");
            String checktext = lyricsText.toString().substring(playerView.lyricsCursor, playerView.lyricsEnd);

            final Matcher matcher = numberPattern.matcher(checktext);
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            // Example: cursor 10, end 25 and two newlines in between, with a 40-pixel line height,
            // add 80 to scrollOffset.
            if ((count > 0)) {
                int lineHeight = lyricsView.getLineHeight();
                int scrollOffsetIncrement = count * lineHeight;
                scrollOffset += scrollOffsetIncrement;
                lyricsScroll.smoothScrollTo(0, scrollOffset);
            }
            // Advancing the cursor keeps the same text from being coloured and counted again on
            // the next call.
            playerView.lyricsCursor = playerView.lyricsEnd;

        }
    }

    /**
     * Puts the lyrics back to their start: cursor and end go to 0, the player's text is loaded as
     * SPANNABLE so getText can be cast to Spannable, the scroll returns to the top, and the whole
     * text is coloured white as a base for scrollLyricsForward. lyricsText keeps the view's own
     * Spannable, so later setSpan calls change what is displayed. Exceptions are swallowed,
     * leaving whatever steps had already run.
     */
    public void resetLyricsText() {
        if (playerView != null) {
            try {
                playerView.lyricsEnd = 0;
                playerView.lyricsCursor = 0;
                lyricsView.setText(playerView.lyricsText, TextView.BufferType.SPANNABLE);
                scrollOffset = 0;
                lyricsScroll.smoothScrollTo(0, 0);
                lyricsText = (Spannable) lyricsView.getText();
                ForegroundColorSpan col = new ForegroundColorSpan(Color.WHITE);
                lyricsText.setSpan(col, 0, playerView.lyricsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Shows the load-song dialog when nothing is loaded and has no other effect.
     */
    public void checkSequencerLoaded() {
        if (!checkReady(true)) return;
    }


    /**
     * Handler action for message 10010. It drops the loading dialog, zeroes both progress values,
     * and resets the score and controller. It then calls onFinish when the keyboard is enabled and
     * prepareSequencer otherwise, and shows the player's title, or an empty one.
     */
    public void resetProgress() {
        if (loadingDialog != null) {
            // Any exception from dismiss is ignored.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {}
        }
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        playerView.resetScore();
        if (playerView.getMidiSequencer() != null) {
            playerView.getMidiSequencer().resetController();
        }
        if (AppConfig.keyboardEnabled) {
            playerView.onFinish();

        } else {
            playerView.prepareSequencer();

        }
        if (playerView != null) {
            String title = playerView.getTitle();
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
        }
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
        // ENTER does nothing. DPAD_CENTER stops a playing sequencer and otherwise calls
        // togglePlayback, which takes its pause branch when the sequencer is paused. Every other
        // key goes to playerView.keyAction. Each key, handled or not, is then passed on to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if ((playerView != null) && (playerView.getMidiSequencer() != null) && playerView.getMidiSequencer().isPlaying()) {
                    stopPlayback();
                } else {
                    if ((playerView != null) && (playerView.getMidiSequencer() != null)) {
                        togglePlayback();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                playerView.keyAction(keyCode);

                break;
            default: {
                playerView.keyAction(keyCode);
                break;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean lyricsLoaded = false;

    /**
     * False when there is no sequencer or it has zero tracks. The dialog, whose button opens the
     * file browser, appears only when showDialog is true.
     */
    public final boolean checkReady(boolean showDialog) {
        if ((playerView.getMidiSequencer() == null) || ((playerView.getMidiSequencer().getTrackTotal() == 0))) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    openFileBrowser();
                }
            };
            if (showDialog) {
                DialogUtils.showLoadSongDialog(this, AppConfig.NO_FILE_HELP_MESSAGE, AppConfig.NO_FILE_LOADED_MESSAGE, onClickListener);
            }
            return false;
        }
        return true;
    }

    public static int requestCodeOne = 1200;
    public static int requestCodeTwo = 2200;
    /**
     * Compared against resultCode, not requestCode, in onActivityResult: the file browser reports
     * a selection through this result code.
     */
    public static int filePickerResultCode = 2100;



	/**
	 * Clears currentFilename, then opens FileBrowserActivity3 in file-selection mode at the
	 * external storage root. The request code 1100 is not checked on return, because
	 * onActivityResult looks only at the result code. A failure to start the browser is caught and
	 * nothing is shown.
	 */
	public void openFileBrowser() {

        currentFilename = null;
        String baseDir = Environment.getExternalStorageDirectory().getPath();

            try {
            Intent intent = new Intent(this, FileBrowserActivity3.class);
            Bundle b = new Bundle();
            b.putString("lastDir", baseDir);
            b.putBoolean("fileSelection", true);
            intent.putExtras(b);
            startActivityForResult(intent, 1100);
        } catch (Exception ex) {
new StringBuilder("Error while starting Filemanager: ").append(ex.getMessage());
        }

	}


    /**
     * Builds a new MidiPlayerView from hostActivity, currentFilename, the current handler field
     * and baseFilename, and makes the view its own touch listener; this class does not add it to
     * any layout.
     */
    public void createPlayer() {
        playerView = new MidiPlayerView(hostActivity, currentFilename, handler, baseFilename);

        playerView.setOnTouchListener(playerView);

    }




    /**
     * Top margin in pixels for both touch areas; subclasses can override it.
     */
    public int getTouchMarginTop() {
        return 100;
    }

    /**
     * Order matters here. setupTouchButtons gives the touch areas ids 1052 and 1051, which
     * setupLyricsView uses for its RIGHT_OF and LEFT_OF rules, and applyScreenSettings shows or
     * hides the lyricsBackground that setupLyricsView has just built. Screen size is read in raw
     * pixels from the default display.
     */
    public void setupLayout() {
        WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        screenHeight = d.getHeight();
        screenWidth = d.getWidth();
        setupPlayerViews();
        // The touch areas are added to the layout once.
        if (leftTouchArea.getParent() == null) setupTouchButtons();
        setupLyricsView();
        setupStartEndButtons();
        applyScreenSettings();
        if (playerView.defaultTitle != null) {
            new StringBuilder(" * ").append(playerView.defaultTitle);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


    }

    public void setupPlayerViews() {
        // do nothing here - setup other views
    }

    /**
     * A ScrollView takes a single child, and lyricsView is reused across reloads, so the scroller
     * is emptied before the text view is added again.
     */
    public final void setupLyricsView() {
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lyricsScroll.removeAllViews();
        lyricsView.setGravity(Gravity.CENTER);
        lyricsView.setText("\n\n");
        lyricsScroll.addView(lyricsView, params3);
        lyricsView.setId(1037);

        // The visible lyric window is three line heights tall; at 40 pixels per line that is 120
        // pixels.
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                lyricsView.getLineHeight() * 3);
        lyricsScroll.setId(1040);
        lyricsBackground = new RelativeLayout(this);
        lyricsBackground.setBackgroundResource(R.drawable.round_bottom);
        lyricsBackground.addView(lyricsScroll, params4);


        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The panel sits below the menu bar, between the left and right touch areas.
        lp3.addRule(RelativeLayout.BELOW, menuBar.getId());
        lp3.addRule(RelativeLayout.RIGHT_OF, leftTouchArea.getId());
        lp3.addRule(RelativeLayout.LEFT_OF, rightTouchArea.getId());
        mainLayout.addView(lyricsBackground, lp3);
        // The panel starts hidden; applyScreenSettings decides whether to show it.
        hideLyrics();

    }


    /**
     * Each call creates two new buttons at 70 percent opacity, below the menu bar in the left and
     * right corners, wired to onStartClicked and onEndClicked. They stay hidden until the menu's
     * start/end entry calls showStartEndButtons.
     */
    public final void setupStartEndButtons() {
        startButton = new Button(this);
        startButton.setText("Start: 00:00");
        startButton.setTextSize(10);
        startButton.setAlpha(0.7f);
        startButton.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, menuBar.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mainLayout.addView(startButton, params);
        startButton.setId(1020);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClicked();

            }
        });
        endButton = new Button(this);
        endButton.setText("End: 00:00");
        endButton.setAlpha(0.7f);
        endButton.setTextSize(10);
        endButton.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, menuBar.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mainLayout.addView(endButton, params2);
        endButton.setId(1026);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndClicked();

            }
        });

        hideStartEndButtons();
    }

    /**
     * Empty hook for the start button; onEndClicked below is the matching hook for the end button.
     */
    public void onStartClicked() {
        // implement within player
    }

    public void onEndClicked() {
        // implement within player
    }

    /**
     * Applies the keep-screen-on preference, then shows lyrics only when karaoke is enabled and
     * the player reports a karaoke track index of 0 or more, with the error toast off;
     * refreshFrame then redraws the player.
     */
    public void applyScreenSettings() {
        boolean keepScreenOn = PreferenceHelper.isKeepScreenOn(hostActivity);
        if (mainLayout != null) {
            mainLayout.setKeepScreenOn(keepScreenOn);
        }
        if (PreferenceHelper.isKaraokeOn(hostActivity) && (playerView.getKaraokeTrackNum() >= 0)) {
            showLyrics(false);
        } else {
            hideLyrics();
        }
        playerView.refreshFrame();

    }

    /**
     * Places two areas of at least 200 by 200 pixels in the top corners, pushed down by
     * getTouchMarginTop. Their ids are set right after addView, before setupLyricsView reads them.
     * When AppConfig.showTouchAreas is false they become INVISIBLE, which keeps their space in the
     * layout.
     */
    public final void setupTouchButtons() {
        leftTouchArea.setMinimumWidth(200);
        leftTouchArea.setMinimumHeight(200);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.setMargins(0, getTouchMarginTop(), 0, 0);
        mainLayout.addView(leftTouchArea, lp1);
        leftTouchArea.setId(1052);
        if (!AppConfig.showTouchAreas) {
            leftTouchArea.setVisibility(View.INVISIBLE);
        }
        rightTouchArea.setMinimumWidth(200);
        rightTouchArea.setMinimumHeight(200);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.setMargins(0, getTouchMarginTop(), 0, 0);
        mainLayout.addView(rightTouchArea, lp2);
        rightTouchArea.setId(1051);
        if (!AppConfig.showTouchAreas) {
            rightTouchArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts two result codes: filePickerResultCode (2100), with the path under file, and 10001,
     * with the path under selectedFile. Any other result, cancellation included, changes nothing.
     * For those two codes, data must carry extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == filePickerResultCode || resultCode == 10001) {
            Bundle b = data.getExtras();
            String file = b.getString(resultCode == filePickerResultCode ? "file" : "selectedFile");
            if (file != null) {
                currentFilename = file;
                // The name is the text after the last slash: /sdcard/midi/song.mid gives song.mid,
                // and a path with no slash is kept whole, because lastIndexOf gives -1 and the
                // substring starts at 0.
                baseFilename = currentFilename.substring(currentFilename.lastIndexOf("/") + 1);
                try {
                    // The reload runs while holding fileLoadLock, and notifyAll wakes any thread
                    // waiting on that lock once the new player is in place.
                    synchronized (fileLoadLock) {
                        reloadPlayer();
                        fileLoadLock.notifyAll();
                    }

                } catch (Exception e) {
                    // showAlert is empty in this class, so the error is dropped unless a subclass
                    // overrides it.
                    showAlert("Error while creating midiview", "" + e.getMessage(), this);
                }

            }
        }



    }

    public synchronized void showAlert(String title, String msg, Activity activity) {
    }
    public final Object fileLoadLock = new Object();


    /**
     * Called at the end of every handled message with its type, which may be null.
     */
    public void onMessageType(Integer msgType) {

    }

        /**
         * Name for the loading dialog and the player's default title; onActivityResult sets it
         * from a chosen path, and showLoadingDialog may take it from the player.
         */
        public String baseFilename = null;

    public void onLoadingStarted() {

    }


    public boolean initialized = false;
    public void onPlayerReady() {

    }

    public void onPlayerUpdate() {

    }

    @Override
    public final Handler getHandler() {
        return handler;
    }

    @Override
    public final void setupViews() {

        // Every message carries its data in a Bundle. message_type picks one UI action, and state,
        // checked separately afterwards, can trigger a restart, so one message may do both. Values
        // are fetched by fixed keys; a missing key yields null, and branches that need a value
        // skip when it is null. new Handler() binds to the Looper of the thread running
        // setupViews, so messages are handled on that thread.
        handler = new Handler() {
            @Override
            public synchronized void handleMessage(Message message) {
                Bundle b = message.getData();
                Integer type = (Integer) b.get("message_type");
                Integer lastState = (Integer) b.get("state");
                String titleId = (String) b.get("title");
                String msg = (String) b.get("body");
                String url = (String) b.get("url");

                String tempo = (String) b.get("tempo_value");
                String instrument = (String) b.get("track_value");
                String trackNo = (String) b.get("track_num");
                String clock = (String) b.get("clock_value");
                String keyChord = (String) b.get("chord_value");
                String score = (String) b.get("score_value");

                // Types 0, 6, 4, 2 and 3 show a text dialog, a scrolling text dialog, an alert, a
                // web dialog and an upgrade dialog built from the title and body values; type 5
                // does nothing.
                if ((type != null) && (type == 0)) {
                    UiUtils.showTextDialog(titleId, msg, hostActivity,15);
                } else if ((type != null) && (type == 6)) {
                    Activity activity = hostActivity;
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setTitle(titleId);
                    TextView view = new TextView(activity);
                    view.setGravity(Gravity.CENTER);
                    view.setText(msg);
                    view.setTextColor(Color.WHITE);
                    ScrollView sview = new ScrollView(activity);
                    sview.setPadding(40, 40, 40, 40);
                    sview.addView(view);
                    dialog.setView(sview);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.ok),
                            new DismissListener());
                    // Skipped for a finishing activity, whose window can no longer host a dialog.
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                } else if ((type != null) && (type == 4)) {
                    showAlert(titleId, msg, hostActivity);
                } else if ((type != null) && (type == 5)) {
                } else if ((type != null) && (type == 2)) {
                    UiUtils.showWebDialog(hostActivity,titleId, msg);
                } else if ((type != null) && (type == 3)) {
                    Activity activity = hostActivity;
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setTitle(titleId);
                    WebView webview = new WebView(activity);
                    webview.setBackgroundColor(Color.BLACK);
                    // The body is inserted as HTML inside a white font tag; the negative button
                    // opens the url value and dismisses the dialog.
                    webview.loadData("<font color=\"FFFFFF\">" + msg + " </font>", "text/html",
                            "UTF-8");
                    dialog.setView(webview);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.nothanks),
                            new DismissListener());
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(AppResources.StringResources.upgrade),
                            new OpenUrlAndDismissListener(url, activity));
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                } else if ((type != null) && (type == 10002)) {
                    // Ignored while the user drags the bar; progress and secProgress are each
                    // applied only when present.
                    if ((progressBar != null) && (!seeking)) {
                        try {
                            Integer progMsg = (Integer) b.get("progress");
                            Integer secProgMsg = (Integer) b.get("secProgress");
                            if (progMsg != null) {
                                progressBar.setProgress(progMsg);
                            }
                            if (secProgMsg != null) {
                                progressBar.setSecondaryProgress(secProgMsg);
                            }
                        } catch (Exception e) {
                            String tag = logTag;
                            new StringBuilder("Error while changing progress: ").append(e.getMessage());
                        }
                    }
                } else if ((type != null) && (type == 10007)) {
                    // Any failure here is swallowed, for example when 10007 arrives before
                    // resetLyricsText has set lyricsText.
                    if (playerView != null) {
                        try {
                            scrollLyricsForward();
                        } catch (Exception e) {
                        }

                    }
                } else if ((type != null) && (type == 10001)) {
                    // 10001 is the message that attachPlayer and togglePlayback send before
                    // playback starts.
                    resetLyricsText();
                } else if ((type != null) && ((type == 10000) || (type == 1))) {
                } else if ((type != null) && (type == 10009)) {
                    showLoadingDialog();
                } else if ((type != null) && (type == 10010)) {
                    resetProgress();
                } else if ((type != null) && (type == 10015) && (keyChord != null)) {
                    // From here on each branch also needs its value key: chord_value for 10015 and
                    // 10011, track_value for 10005, track_num for 10012, clock_value for 10003 and
                    // 10004, and tempo_value for 10006.
                    showSongChords(keyChord);
                } else if ((type != null) && (type == 10011) && (keyChord != null)) {
                    showUserChords(keyChord);
                } else if ((type != null) && (type == 10005) && (instrument != null)) {
                    onTrackChanged();
                } else if ((type != null) && (type == 10012) && (trackNo != null)) {
                    trackNameView.setText(trackNo);
                } else if ((type != null) && (type == 10003) && (clock != null)) {
                    midiClockView.setText(clock);
                } else if ((type != null) && (type == 10004) && (clock != null)) {
                    seqClockView.setText(clock);
                } else if ((type != null) && (type == 10006) && (tempo != null)) {
                    tempoView.setText(tempo);
                } else if ((type != null) && (type == 10013) && (score != null)) {
                } else if ((type != null) && (type == 20017)) {
                    // 20017 opens the load-song dialog when nothing is loaded.
                    checkSequencerLoaded();
                } else if ((type != null) && (type == 10014)) {
                    showTrackSelector();
                } else if ((type != null) && (type == 10010)) {
                    try {
                       loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                    playbackController.bindAdapter();
                } else if ((type != null) && (type == 10)) {
                        PrivacyPolicy.loadPrivacyPolicyAsync(PianoBaseActivity.this,this);
                } else if ((type != null) && (type == 12)) {
                    // Type 12 asks for storage permissions only when the app is locked, then calls
                    // onLoadingStarted.
                    if (com.soltevo.android.constants.AppConfig.isLocked) {
                        UiUtils.requestStoragePermissions(hostActivity);
                    }
                    onLoadingStarted();

                }

                // State 2 restarts playback. State 10 first offers the load dialog if nothing is
                // loaded, then restarts, shows the finished lyrics and calls onSongFinished. Other
                // states do nothing.
                if ((lastState != null) && (lastState == 2)) {
                    restartPlayback();
                } else if ((lastState != null) && (lastState == 10)) {
                    checkSequencerLoaded();
                    restartPlayback();
                    showLyricsEnd();
                    onSongFinished();

                } else if ((lastState != null) && (lastState == 1)) {
                } else if (lastState != null) {

                }
                onMessageType(type);

            }
        };


    }

    private void showLoadingDialog() {
        // Shown only once the player has a path. An empty baseFilename takes the player's
        // defaultTitle, and an empty defaultTitle takes baseFilename, so the dialog and later
        // saved state use one name. The dialog is indeterminate, and cancelling it dismisses it.
        if (playerView != null && playerView.midiPath != null) {
            if (baseFilename == null) {
                baseFilename = playerView.defaultTitle;
            } else {
                if (playerView.defaultTitle == null) {
                    playerView.defaultTitle = baseFilename;
                }
            }
            loadingDialog = ProgressDialog.show(hostActivity, "Please Wait...", "Loading File: " + baseFilename, true);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    // Shows the whole lyrics text scrolled to its last line and colors it red
    private void showLyricsEnd() {
        if (playerView.lyricsEnd > playerView.lyricsStart + 1) {
            lyricsView.setText(playerView.lyricsText, TextView.BufferType.SPANNABLE);
            lyricsText = (Spannable) lyricsView.getText();
            // The scroll target is the view height minus one line: a 400-pixel view with 40-pixel
            // lines scrolls to 360.
            int offset = lyricsView.getHeight() - lyricsView.getLineHeight();
            // The scroll is issued only when the target differs from scrollOffset.
            if (offset != scrollOffset) {
                scrollOffset = offset;
                lyricsScroll.smoothScrollTo(0, scrollOffset);
            }
            lyricsText.setSpan(new ForegroundColorSpan(Color.RED), 0, playerView.lyricsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }




    /**
     * Background job that changes track routing while keeping the play position. It reads the
     * player's position, toggles mute for track seekPosition in MODE_POSITION or solos it in
     * MODE_SOLO, then seeks back to the position it read first and dismisses loadingDialog.
     * seekMode and seekPosition must be set before execute; with any other mode value the task
     * only seeks.
     */
    public final class TrackPositionTask extends AsyncTask<Void, Integer, Void> {

        public int seekPosition;
        public int seekMode;


        @Override
        protected Void doInBackground(Void... params) {

            long rawTicks = playerView.getPlayerRealPosition();
            if (seekMode == SeekMode.MODE_POSITION) {
                playerView.toggleTrackMute(seekPosition);
            } else if (seekMode == SeekMode.MODE_SOLO) {
                playerView.setSoloTrack(seekPosition);
            }
            playerView.seekToMs(rawTicks);
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Called on user drags of the progress bar and once more on release; empty here.
     */
    public void onSeekProgress() {

    }

    public void openSettings2() {

    }

    /**
     * Called for message 10005.
     */
    public void onTrackChanged() {

    }

    public void openAbout() {

    }


    /**
     * Called on state 10 and from the song-finished menu entry.
     */
    public void onSongFinished() {

    }

    public void onPlayerPaused() {

    }

    public void updateDisplay() {

    }


    /**
     * This hook and showUserChords below receive chord_value, for messages 10015 and 10011
     * respectively.
     */
    public void showSongChords(String keyChord) {

    }

    public void showUserChords(String keyChord) {

    }

    public void openHelp() {
        showHelp();
    }


    public void openLicense() {

    }

    public void openInfo() {

    }

    /**
     * Item ids are MenuIds constants minus 1, the same offset onPrepareOptionsMenu uses. Several
     * ids are matched only so that they do nothing, and unmatched ids are ignored.
     */
    public void handleMenuItem(int itemNo) {

        if (itemNo == MenuIds.MENU_TOGGLE_PLAYBACK - 1) {
            togglePlayback();
        } else if (itemNo == MenuIds.MENU_STOP_PLAYBACK - 1) {
            stopPlayback();
        } else if (itemNo == MenuIds.MENU_RESTART_PLAYBACK - 1) {
            restartPlayback();
        } else if (itemNo == MenuIds.MENU_SONG_FINISHED - 1) {
            onSongFinished();
        } else if (itemNo == MenuIds.MENU_OPEN_INFO - 1) {
            openInfo();
        } else if (itemNo == MenuIds.MENU_START_END_BUTTONS - 1) {
            showStartEndButtons();
        } else if (itemNo == MenuIds.MENU_OPEN_LICENSE - 1) {
            openLicense();
        } else if (itemNo == MenuIds.MENU_TOGGLE_LOOP - 1) {
            // Flips the player's repeat flag.
            playerView.repeatPlayback = !playerView.repeatPlayback;
        } else if (itemNo == MenuIds.MENU_SKIPPED_ONE - 1) {
        } else if (itemNo == MenuIds.MENU_OPEN_FILE_BROWSER - 1) {
            openFileBrowser();
        } else if (itemNo == MenuIds.MENU_SKIPPED_TWO - 1) {
        } else if (itemNo == MenuIds.MENU_ON_PLAYER_PAUSED - 1) {
            onPlayerPaused();
        } else if (itemNo == MenuIds.MENU_ADD_FAVORITE - 1) {
            // Needs a loaded sequencer; otherwise the load-song dialog opens and nothing is added
            // to favorites.
            if (!checkReady(true)) return;
            FileDbHelper.getInstance(hostActivity).addFavorite(currentFilename);
            Toast t = Toast.makeText(hostActivity.getApplicationContext(), "File Added to Favorites", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP, 0, 0);
            t.show();
        } else if (itemNo == MenuIds.MENU_OPEN_HELP - 1) {
            openHelp();
        } else if (itemNo == MenuIds.MENU_OPEN_SETTINGS - 1) {
            openSettings();
        } else if (itemNo == MenuIds.MENU_NOOP_ONE - 1) {
        } else if (itemNo == MenuIds.MENU_NOOP_TWO - 1) {
        } else if (itemNo == MenuIds.MENU_NOOP_THREE - 1) {
        } else if (itemNo == MenuIds.MENU_NOOP_FOUR - 1) {
        } else if (itemNo == MenuIds.MENU_OPEN_ABOUT - 1) {
            openAbout();
        } else if (itemNo == MenuIds.MENU_NOOP_FIVE - 1) {
        } else if (itemNo == MenuIds.MENU_SHOW_TRACKS - 1) {
            showTrackSelector();
        }
    }

    public final class LyricsScrollView extends ScrollView {
        public LyricsScrollView(Context context) {
            super(context);
        }

    }
    protected Object syncLock = new Object();
    public boolean loaded=false;
    /**
     * Mode values for TrackPositionTask.seekMode.
     */
    static final class SeekMode
    {
        public static final int MODE_POSITION = 1;
        public static final int MODE_SOLO = 2;

        protected SeekMode()
        {
            super();
        }

        private static final int[] MODES = {
                MODE_POSITION, MODE_SOLO
        };
    }

    /**
     * Static slot for the activity's handler, filled in onCreate.
     */
    public static final class HandlerHolder {
        public static Handler handler;
    }

    /**
     * The Spannable currently shown by lyricsView: resetLyricsText and showLyricsEnd replace it,
     * and scrollLyricsForward colours it.
     */
    public Spannable lyricsText;

}
