/*
 * Runs a piano practice screen around a MIDI player view. It builds a PianoView with optional
 * keyboard overlay surfaces and routes menu choices to dialogs for tempo, practice mode, root
 * note, chord, scale, volume and loop markers. Samples, songs and instruments load on AsyncTasks.
 * A load target is set first (a file path from the launching intent or the chooser, or a root note
 * plus a chord or scale index with loadMode), then createPlayer and setupLayout rebuild the views.
 * SongLoadTask, started from resetProgress, finishes on the UI thread: it applies the instrument
 * preference, starts playback, chooses the practice mode and applies the chord or scale named by
 * loadMode last. Handler messages posted through UiUtils come back through onMessageType, and
 * holding a key-shift area repeats a one-white-key shift every 150 ms until release.
 */
package com.soltevo.android.pi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.midi.MidiPlayer2;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.MidiConfig;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.midi.config.scan.ScanDefaults;
import com.soltevo.android.pi.lib.NoteKeyboard;
import com.soltevo.android.pi.lib.KeyboardRefreshView;
import com.soltevo.android.pi.lib.PianoSurfaceView;
import com.soltevo.android.pi.lib.PianoView;
import com.soltevo.android.pi.lib.SampleInstaller;
import com.soltevo.android.pi.lib.ScaleBuilder;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.resources.piano.R;
import com.soltevo.android.utils.AdHelper;
import com.soltevo.android.utils.FileDbHelper;
import com.soltevo.android.utils.FileUtils;
import com.soltevo.android.utils.PrivacyPolicy;
import com.soltevo.android.utils.UiUtils;
import com.soltevo.android.vmidiui.FavoritesBrowser;
import com.soltevo.android.vmidiui.Hints;
import com.soltevo.android.vmidiui.HideLyricsClickListener;
import com.soltevo.android.vmidiui.InstrumentListController;
import com.soltevo.android.vmidiui.MidiVolumeSeekListener;
import com.soltevo.android.vmidiui.PianoBaseActivity;
import com.soltevo.android.vmidiui.ScreenReceiver;
import com.soltevo.android.vmidiui.SynthVolumeSeekListener;

import java.util.ArrayList;

public class PianoActivity extends PianoBaseActivity {

    /**
     * Static reference to the player view most recently made by createPlayer; each call replaces
     * it.
     */
    public static MidiPlayerView activePlayer;

    /**
     * Value of the sustain-note preference for the current instrument, captured by openSettings
     * before the settings screen opens. When settings return with result 10300, a different
     * current value triggers selectInstrument with loading.
     */
    public boolean programPending;

    /**
     * Recreated by each createPlayer. setupPlayerViews adds it and cross-links it with the
     * PianoView only when MidiConfig.keyboardEnabled is set.
     */
    protected PianoSurfaceView overlayView;

    /**
     * Also recreated per player and attached only when both keyboard and renderer are enabled. Its
     * refresh loop is started in onResume and stopped in onPause under its lock.
     */
    protected KeyboardRefreshView overlayRenderer;

    /**
     * Name of the root note last picked, such as "F#". It prefixes the chord or scale name in
     * baseFilename and in the title set after loading.
     */
    protected CharSequence selectedRootName;

    /**
     * Root index 0 to 11, counted in semitones from C in the root note dialog, e.g. 6 for F#. It
     * preselects that dialog and is passed to ScaleBuilder.
     */
    protected int rootNoteIndex;

    /**
     * Rebuilt by RootNoteListener from the chord table keys before the chord dialog opens.
     * ChordSelectListener and SongLoadTask both index it with chordIndex, so the list must stay
     * unchanged between the choice and the load.
     */
    ArrayList<String> chordNames;

    /**
     * When set, SongLoadTask shows the "Press Play" toast once and clears the flag.
     */
    boolean showPressHint;

    /**
     * Recent-files store, fetched in onNewIntent. That method adds the opened path when getFileId
     * reports it absent with a negative id.
     */
    public FileDbHelper recentFiles;

    /**
     * Gates showSongChords and is re-read from the chords preference in applyScreenSettings.
     */
    public boolean showLeftText = false;

    /**
     * Gates showUserChords and is re-read from the user-chords preference in applyScreenSettings.
     */
    public boolean showRightText = false;

    /**
     * Scale names in the order of the scale table's key set, rebuilt by each showScaleDialog.
     * SongLoadTask reads it with scaleIndex in scale mode, so it stays null until the scale dialog
     * has run once.
     */
    private ArrayList<String> scaleNames;

    /**
     * Set while the showAlert dialog is up; cleared by its OK and dismiss listeners.
     */
    private boolean dialogShowing = false;

    int defaultSpeed = 21;

    public boolean  hasNoLoop = false;

    /**
     * Position of the chosen chord in chordNames. It is -1 until a chord is picked, which makes
     * the chord dialog open with nothing preselected.
     */
    int chordIndex = -1;

    private int scaleIndex = -1;

    /**
     * Which kind of load is pending, compared with MODE_FILE, MODE_CHORD and MODE_SCALE. It is -1
     * until the first choice, and then SongLoadTask applies neither a chord nor a scale.
     */
    int loadMode = -1;

    /**
     * The mode values are instance fields, not constants, so they are read through an activity
     * reference, as ChordSelectListener does.
     */
    public  int MODE_FILE = 0;

    public int MODE_CHORD = 1;

    public int MODE_SCALE = 2;

    /**
     * False until applyInstrumentChange first completes. While false, resetProgress and
     * loadSamplesAsync show blocking progress dialogs and SongLoadTask installs sample assets
     * before loading.
     */
    public boolean initialized = false;

    /**
     * Counts ad-enabled returns from other screens, starting at 1. An interstitial shows when the
     * count is a multiple of PianoConfig.interstitialInterval; with interval 3 that is the returns
     * where the counter reads 3, 6, 9.
     */
    private int adCounter = 1;

    public boolean locked = false;

    /**
     * Shown by loadSamplesAsync only before initialization and dismissed by SampleLoadTask; it is
     * null if it was never shown.
     */
    private ProgressDialog samplesDialog;

    /**
     * Alias of this, used where an Activity or PianoActivity is needed from inner and anonymous
     * classes.
     */
    final PianoActivity activity = this;

    /** Playback state shown by the play button, and the loop of the key-shift areas. */
    public boolean playing, running, ready;

    /** Choices last made in the tempo and mode dialogs. */
    int tempoIndex, modeIndex;

    @Override
    public void onDestroy() {
        // Closes a progress dialog still showing so it is not left attached to the destroyed
        // window. Exceptions from a dialog that is already gone are ignored.
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {

            }
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle bundle) {
        initialized = false;
        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (uri != null) {
            // The path from the launching intent is stored before super.onCreate. baseFilename
            // keeps the part after the last slash, e.g. "/music/song.mid" gives "song.mid"; a path
            // without a slash stays whole because lastIndexOf returns -1.
            currentFilename = uri.getPath();
            baseFilename = currentFilename.substring(currentFilename.lastIndexOf("/") + 1);
        }

        PianoConfig.init(this);

        super.onCreate(bundle);
        // With the screen off, the task is moved to the back and the rest of setup, including the
        // privacy check, is skipped.
        if (!ScreenReceiver.screenOn) {
            moveTaskToBack(true);
            return;
        }

        setVolumeControlStream(3);
        PreferenceHelper.isShowHints(activity);

        // dismissDialogs runs only when showPrivacyIfNeeded returns false. It is empty here but
        // not final, so a subclass can fill it.
        if (!PrivacyPolicy.showPrivacyIfNeeded(activity, handler, true)) {
            dismissDialogs();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time it is prepared, so the loop and lyrics items
        // follow current state. Every id is the MenuIds value minus one, the same form
        // handleMenuItem compares against.
        menu.clear();
        menu.add(0, MenuIds.LOAD_SONG - 1, 0, "Load Song")
                .setIcon(R.drawable.menu_folder);

        menu.add(0, MenuIds.INSTRUMENT - 1, 0, "Instrument")
                .setIcon(R.drawable.menu_piano);

        menu.add(0, MenuIds.TRACKS - 1, 0, "Tracks")
                .setIcon(R.drawable.menu_instruments);

        menu.add(0, MenuIds.SETTINGS - 1, 0, "Settings")
                .setIcon( android.R.drawable.ic_menu_preferences);

        menu.add(0, MenuIds.PRACTICE_MODE - 1, 0, "Practice Mode")
                .setIcon(R.drawable.menu_mode);

        menu.add(0, MenuIds.TEMPO_SPEED - 1, 0, "Tempo Speed")
                .setIcon(R.drawable.menu_clock);

        menu.add(0, MenuIds.SEARCH_WEB -1 , 0, "Search Songs on Web")
                .setIcon(R.drawable.www);

        menu.add(0, MenuIds.SET_LOOP - 1 , 0, "Set Loop Trainer")
                .setIcon(R.drawable.loop);
        // Stop Loop Trainer appears only while the start and end buttons are shown.
        if(!startEndHidden) {
            menu.add(0, MenuIds.STOP_LOOP - 1, 0, "Stop Loop Trainer")
                .setIcon(R.drawable.stop);
        }

        menu.add(0, MenuIds.VOLUME - 1 , 0, "Volume")
                .setIcon(R.drawable.volume);

        // The lyrics item is left out without a player; otherwise it reads Show or Hide according
        // to lyricsHidden.
        if(playerView!=null && lyricsHidden) {
            menu.add(0, MenuIds.LYRICS - 1 , 0, "Show Lyrics")
                .setIcon(R.drawable.lyrics);
        }else if(playerView!=null && !lyricsHidden){
            menu.add(0, MenuIds.LYRICS - 1 , 0, "Hide Lyrics")
                    .setIcon(R.drawable.lyrics);
        }

        menu.add(0, MenuIds.RESET_PIANO - 1 , 0, "Reset Piano")
                .setIcon(R.drawable.reset);

        menu.add(0, MenuIds.ADD_FAVORITE - 1 , 0, "Add to Favorites")
                .setIcon(R.drawable.add);

        menu.add(0, MenuIds.FILE_PROPERTIES - 1 , 0, "File Properties")
                .setIcon(R.drawable.info);



        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public final void showSongChords(String text) {
        // The song's chord text is dropped, not stored, while the preference is off.
        // applyScreenSettings clears the view, so turning it back on shows nothing until the next
        // update.
        if (showLeftText) {
            songChordsView.setText(text);
        }
    }

    @Override
    public final void showUserChords(String text) {
        if (showRightText) {
            userChordsView.setText(text);
        }
    }

    public final void showInstrumentList() {
        // The list, its OK button and the button's container are built on the first call only;
        // later calls reuse them and only replace the adapter. The list sits under the menu bar,
        // two pixels wider than the track view and half the player's height.
        if (instrumentList == null) {
            instrumentList = new ListView(this);
            instrumentList.setScrollbarFadingEnabled(false);
            instrumentList.setId(88888);
            LayoutParams params = new LayoutParams(trackView.getWidth() + 2,
                    playerView.getHeight() / 2);
            params.addRule(RelativeLayout.BELOW, menuBar.getId());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(instrumentList, params);

            okButton = new Button(this);
            okButton.setBackgroundResource(com.soltevo.android.widgets.R.drawable.round_off_button);
            okButton.setTextSize(10f);
            okButton.setText("OK");
            okButton.setOnClickListener(new HideLyricsClickListener(this));
            // The button is 42 dp square inside a 48 dp container to the right of the list.
            // Display density turns dp into pixels, e.g. density 2.0 gives 84 and 96 pixels,
            // truncated by the int cast.
            LayoutParams okParams = new LayoutParams(
                    (int) (42 * getResources().getDisplayMetrics().density),
                    (int) (42 * getResources().getDisplayMetrics().density));
            okParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            okContainer = new RelativeLayout(this);
            okContainer.setBackgroundResource(com.soltevo.android.widgets.R.drawable.round_bottom);
            okContainer.addView(okButton, okParams);


            LayoutParams containerParams = new LayoutParams(
                    (int) (48 * getResources().getDisplayMetrics().density),
                    (int) (48 * getResources().getDisplayMetrics().density));
            containerParams.addRule(RelativeLayout.RIGHT_OF,
                    instrumentList.getId());
            containerParams.addRule(RelativeLayout.BELOW, menuBar.getId());

            mainLayout.addView(okContainer, containerParams);
        }

        // Three parallel arrays with one entry per name in DebugFlags.INSTRUMENT_NAMES, so
        // INSTRUMENT_ICONS must hold at least as many entries. Each label is the index, a dot and
        // the name, e.g. "5. " followed by the sixth name. indices holds the identity mapping.
        String names[] = new String[DebugFlags.INSTRUMENT_NAMES.length];
        int icons[] = new int[DebugFlags.INSTRUMENT_NAMES.length];
        int indices[] = new int[DebugFlags.INSTRUMENT_NAMES.length];

        for (int i = 0; i < DebugFlags.INSTRUMENT_NAMES.length; i++) {
            icons[i] = DebugFlags.INSTRUMENT_ICONS[i];
            names[i] = i + ". " + DebugFlags.INSTRUMENT_NAMES[i];
            indices[i] = i;
        }

        // release the previous adapter before replacing it
        if (instrumentAdapter != null) {
            InstrumentListController previous = instrumentAdapter;
            if (previous.adapter != null) {
                previous.adapter.setViewBinder(null);
                previous.listView.setOnItemClickListener(null);
                previous.items.clear();
            }
        }

        // The new controller gets the row layout, its three view ids, the list and the player
        // view.
        instrumentAdapter = new InstrumentListController(names,
                icons, indices, R.layout.instrument_row,
                R.id.INSTRUMENT_TYPE, R.id.INSTRUMENT_NAME, R.id.CHANNEL_INDEX,
                instrumentList, this, playerView);

        // The track list is hidden so only one panel shows. onMainScreen false makes Back close
        // this list instead of asking to exit.
        hideTrackList();
        if (instrumentList != null) {
            instrumentList.setVisibility(View.VISIBLE);
            okContainer.setVisibility(View.VISIBLE);
            onMainScreen = false;
        }
    }

    public final void requestLoopSetup() {
        if (!checkReady(true)) {
            return;
        }
        // Only posts message 1020; onMessageType shows the loop buttons later when it handles it.
        UiUtils.sendMessageType(handler, 1020);
    }

    @Override
    public final void onStartClicked() {
        // Each press toggles. A start that is set is cleared to 0 and its label reset; otherwise
        // the player sets a new start and the text it returns is shown. A start of 0 counts as
        // unset.
        boolean changeText1 = playerView.loopStart != 0;
        if (changeText1) {
            playerView.loopStart = 0;
            startButton.setText("Start: " + "00:00");
        } else {
            startButton.setText("Start: " + playerView.setLoopStart());
        }
    }

    @Override
    public final void onEndClicked() {
        // Same toggle for the end. When an end is newly set, playback is toggled, a hint is shown
        // and the player seeks to loopStart, so the marked range begins at its start.
        boolean changeText2 = playerView.loopEnd != 0;
        if (changeText2) {
            playerView.loopEnd = 0;
            endButton.setText("End: " + "00:00");
        } else {
            endButton.setText("End: " + playerView.setLoopEnd());

            togglePlayback();
            Toast.makeText(getApplicationContext(),
                    "Press play to start loop.\nUse Tempo control to slow down", Toast.LENGTH_LONG).show();
            playerView.seekToMs(playerView.loopStart);
        }
    }

    @Override
    public final void onSeekProgress() {
        if (playerView.getMidiSequencer() == null) {
            return;
        }
        // The progress bar holds a percentage, so the position is that share of the total
        // duration, e.g. 25 of 200000 ms gives 50000 ms. With no sequencer loaded nothing is
        // sought.
        long pos = (int) ((progressBar.getProgress() / 100.0) * playerView.getTotalMidiDuration());

        playerView.seekToMs(pos);
    }

    public final void updateClockValue() {
        // Runs only while seeking is set and a sequencer exists. The time is computed as in
        // onSeekProgress but formatted with the current playback rate. It goes to the handler as
        // message 10004 under the key "clock_value" instead of being set on a view here.
        boolean currentClock = seeking;
        if (!currentClock) {
            return;
        }
        if (playerView.getMidiSequencer() == null) {
            return;
        }
        int time = (int) ((progressBar.getProgress() / 100.0) * playerView.getMidiSequencer().getTotalDuration());
        String clockText = FileUtils.formatDuration(time,
                playerView.getMidiSequencer().playbackRate);
        UiUtils.sendStringMessage(handler,
                10004, "clock_value",
                clockText);
    }

    public final void showTempoDialog() {
        if (!checkReady(true)) {
            return;
        }

        // Thirteen choices. The listener maps each position in this array to a rate, so the labels
        // and that mapping must stay in step.
        CharSequence[] labels = new CharSequence[]{"100% (Original Speed)" ,
                "90%  (Moderately Slow) ", "80%  (Moderately Slow) ", "70%  (Moderately Slow) ",
                "60%  (Slow) ","50%  (Slow) ", "40%  (Slow) ", "30%  (Very Slow) ",
                "20%  (Very Slow) ", "10%  (Very Slow) ", "5%   (Ultra Slow) ", "2%   (Ultra Slow) ",
                "1%   (Ultra Slow) "  };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a tempo (Speed)");
        builder.setSingleChoiceItems(labels, tempoIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int index) {
                // The real position is read before the rate changes and sought to afterwards, so
                // the song continues from the same point. Indices 0 to 9 give 1.0 minus a tenth
                // per step (index 3 gives 0.7); 10, 11 and 12 give 0.05, 0.02 and 0.01.
                long playerRealPosition = playerView.getPlayerRealPosition();
                if (index < 10) {
                    playerView.setPlaybackRate(1.0 - index / 10.0);
                } else if (index == 10) {
                    playerView.setPlaybackRate(0.05);
                } else if (index == 11) {
                    playerView.setPlaybackRate(0.02);
                } else if (index == 12) {
                    playerView.setPlaybackRate(0.01);
                }
                // Stored so the dialog preselects this choice next time.
                tempoIndex = index;
                playerView.seekAndUpdateClock(playerRealPosition);
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void dismissDialogs() {
    }

    @Override
    public final void openInfo() {
        if (!checkReady(true)) {
            return;
        }
        String title = "Midi File Properties";
        String message;

        if(playerView.getMidiSequencer()!=null) {
            MidiPlayer2 midi = playerView.getMidiSequencer();

            // A sequence with no tracks gives an empty message. Unnamed tracks are listed as
            // "Track" plus their index.
            if(midi.getTrackTotal()==0){
                message = "";
            }else{
                String tracksInfo = "\n";
                for(int i = 0; i < midi.getTrackTotal(); i++){
                    String track = midi.getTrack(i).name;
                    if(track == null){
                        track = "Track " + String.valueOf(i);
                    }
                    String trackLine = i + ". " + track + "\n";

                    tracksInfo += "\t"+ trackLine ;
                }

                StringBuilder m = new StringBuilder();
                m.append("Filename: " + midi.fileName + "\n");
                m.append("File Size: " + FileUtils.formatFileSize(midi.sequence.rawBytes.length)  + "\n");
                m.append("Duration: " + FileUtils.formatDuration(midi.duration, 1.0)  + "\n");
                m.append("Initial Tempo: " + midi.bpm / 1000  + "\n");
                m.append("Total Ticks: " + midi.sequence.tracks.totalTicks  + "\n");
                m.append("Number of Tracks: " + midi.sequence.header.trackCount + "\n");
                m.append("Tracks: " + tracksInfo + "\n");
                m.append("\nFormat Type: " + midi.getMidiFormatType() + "\n");
                m.append("Ticks per Beat: " + midi.sequence.header.ticksPerBeat + "\n");
                m.append("Ticks per frame: " + midi.sequence.header.ticksPerFrame + "\n");
                m.append("Division Mode: " + midi.sequence.header.timeDivisionMode + "\n");
                m.append("SMPTE: " + midi.sequence.header.smpteFormat + "\n");
                message = m.toString();
            }
        }
        else{
            message = "No file loaded";
        }

        UiUtils.showTextDialog(title, message, this, -1);
    }

    public Intent createSettingsIntent() {
        return new Intent(getBaseContext(), PianoPreferences.class);
    }

    private void openSongChooser() {
        // Opening the chooser clears the current path and sets loadMode to file. The scanner root
        // is the external storage directory, and the browser starts with request code 1100. An
        // exception while launching is caught and nothing further happens.
        currentFilename = null;
        loadMode = MODE_FILE;
        String path = Environment.getExternalStorageDirectory().getPath();
        try {
            ScanDefaults.rootPath = path;
            startActivityForResult(createFileBrowserIntent(), 1100);
        } catch (Exception ex) {
            new StringBuilder("Error while starting Filemanager: ").append(ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are told apart by resultCode, not requestCode. 8300 carries the chosen program
        // in the "progNum" extra; 10300 follows the settings screen.
        if (resultCode == 8300) {
            Bundle extras2 = intent.getExtras();
            int progNum2 = extras2.getInt("progNum");
            selectInstrument(progNum2, true);
        } else if (resultCode == 10300) {
            ((PianoView) playerView).assistedKeyboard = PianoPreferences.isAssistedKeyboard(activity);
            // Preferences are re-applied in order: assisted keyboard, one or two rows, then a
            // restart of the current mode, then screen settings. Mode 2 restarts the lesson; any
            // other mode restarts practice.
            if (PianoPreferences.isTwoRowsViewMode(activity)) {
                ((PianoView) playerView).state.setRowCount(2);
            } else {
                ((PianoView) playerView).state.setRowCount(1);
            }

            if (((PianoView) playerView).mode == 2) {
                ((PianoView) playerView).startLesson();
            } else {
                ((PianoView) playerView).startPractice();
            }

            applyScreenSettings();

            // The instrument reloads only when the sustain-note preference differs from the value
            // openSettings saved.
            if (programPending != PianoPreferences.isUseSustainNote(this, instrumentIndex)) {
                selectInstrument(instrumentIndex, true);
            }
        }

        // Look-ahead time and the key redraw are applied after every result, whatever its code.
        if(playerView.getMidiSequencer() != null) {
            playerView.getMidiSequencer().setLookAhead(PianoPreferences.getLookAheadTime(activity));
        }

        ((PianoView)playerView).invalidateKeys();


        // With banners on and ads loaded, each return shows the banner. The interstitial check
        // runs before the counter is incremented.
        if(AppConfig.showBanner){
            if(AppConfig.adsLoaded)  {
                AdHelper.showBanner(this);
                if(adCounter % PianoConfig.interstitialInterval == 0 && adCounter > 0){
                   AdHelper.showInterstitial(this);
                }
                adCounter++;
            }
        }
    }

    private void dismissInstrumentMessage() {
        UiUtils.sendMessageType(handler, 5003);
    }

    public Intent createFileBrowserIntent() {
        return new Intent(this, MainTabActivity.class);
    }

    @Override
    public final void showStartEndButtons() {
        if (!checkReady(true)) {
            return;
        }
        // With lyrics hidden, onLoopChanged(true) shows the lyrics and places the play button
        // instead of running the base behaviour.
        if(lyricsHidden){
            onLoopChanged(true);
            return;
        }
        super.showStartEndButtons();
    }

    @Override
    public final void onPlayerReady() {
        // playing is true whenever the play icon is shown and false with the pause icon, as
        // onPlaybackStarted sets it.
        playButton.setImageResource(R.drawable.play2);
        playing = true;
    }

    @Override
    public final void applyScreenSettings() {
        super.applyScreenSettings();
        showLeftText = PianoPreferences.isChordsOn(activity);
        showRightText = PianoPreferences.isUserChordsOn(activity);
        // Both chord lines are cleared so text from before a preference change does not linger.
        songChordsView.setText("");
        userChordsView.setText("");
    }

    /**
     * Points (100,50), (100,100) and (50,75) in a 200 by 200 box, so the tip is on the left.
     */
    private static Shape createTriangleLeft() {
        return createTriangle(100, 100, 50);
    }

    /**
     * Points (50,50), (50,100) and (100,75), so the tip is on the right.
     */
    private static Shape createTriangleRight() {
        return createTriangle(50, 50, 100);
    }

    /**
     * The first two x values form the vertical edge at y 50 and 100, and the third is the tip at
     * mid-height 75. The path returns to the first point before closing, and PathShape scales the
     * 200 by 200 space to the drawable's bounds.
     */
    private static Shape createTriangle(int x1, int x2, int x3) {
        Point p1 = new Point(x1, 50);
        Point p2 = new Point(x2, 100);
        Point p3 = new Point(x3, 75);

        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        path.close();

        return new PathShape(path, 200, 200);
    }

    @Override
    public final void attachPlayer(MidiPlayerView view) {
        super.attachPlayer(view);
        ((PianoView)playerView).startPractice();
    }

    @Override
    public final void togglePlayback(){
        // Message 2224 is posted first whenever running is false; then the base class toggles.
        if (!running) {
            UiUtils.sendMessageType(handler, 2224);
        }
        super.togglePlayback();
    }

    @Override
    public final void stopPlayback() {
        if (!running) {
            UiUtils.sendMessageType(handler, 2224);
        }
        // Also posts 1019, which onMessageType answers by placing the play button.
        UiUtils.sendMessageType(handler, 1019);
        super.stopPlayback();
    }

    @Override
    public final void onPlaybackStopped() {
        playButton.setImageResource(R.drawable.play2);
        playing = true;
    }

    public final void onPlaybackStarted() {
        playButton.setImageResource(R.drawable.pause2);
        playing = false;
    }

    @Override
    @SuppressLint("NewApi")
    public final void setupPlayerViews() {
        LayoutParams layoutControls = null;
        LayoutParams owner = null;

        if(playerView != null) {
            // Old views are removed when a player exists. The overlay, renderer and player are
            // then added in that order.
            mediaContainer.removeAllViews();
        }

        // The overlay and renderer take part only while the keyboard is enabled, and the renderer
        // only when it is also enabled. Their layout params are built here and used in the next
        // block.
        if (MidiConfig.keyboardEnabled) {
            layoutControls = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutControls.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
            layoutControls.addRule(RelativeLayout.BELOW, playButton.getId());

            if (MidiConfig.rendererEnabled) {
                owner = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                owner.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
                owner.addRule(RelativeLayout.BELOW, playButton.getId());
            }
        }

        if (MidiConfig.keyboardEnabled) {
            mediaContainer.addView(overlayView, layoutControls);
            overlayView.setId(1048);

            if (MidiConfig.rendererEnabled) {
                // Transparent format and media-overlay z order put this surface above the window,
                // with what lies beneath visible through it; the player surface below gets the
                // same treatment.
                overlayRenderer.setZOrderMediaOverlay(true);
                overlayRenderer.getHolder().setFormat(PixelFormat.TRANSPARENT);
                mediaContainer.addView(overlayRenderer, owner);
                overlayRenderer.setId(1049);
            }
        }

        LayoutParams textContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
        textContainer.addRule(RelativeLayout.BELOW, seekbarLayout.getId());


        playerView.setZOrderMediaOverlay(true);
        playerView.getHolder().setFormat(PixelFormat.TRANSPARENT);


        // The player fills the width below the seek bar layout and gets a fixed id.
        mediaContainer.addView(playerView, textContainer);
        playerView.setId(1039);

        // The links run both ways: the PianoView holds its overlays and each overlay holds the
        // view. This requires playerView to be a PianoView, as createPlayer makes it.
        if(MidiConfig.keyboardEnabled) {
            ((PianoView) playerView).overlayView = overlayView;
            overlayView.model = (PianoView) playerView;
            if (MidiConfig.rendererEnabled) {
                ((PianoView) playerView).overlayRenderer = overlayRenderer;
                overlayRenderer.keyboard = (PianoView) playerView;
            }
        }
    }

    @Override
    public void onNewIntent (Intent intent) {
        // Intents without data are ignored. Otherwise the path is handled as in onCreate, and
        // after reloadPlayer it is added to recent files only if getFileId returns a negative id.
        Uri uri = intent.getData();

        if (uri!=null) {
            uri.getPath();
            currentFilename = uri.getPath();

            baseFilename = currentFilename.substring(currentFilename.lastIndexOf("/") + 1);
            reloadPlayer();

            recentFiles = FileDbHelper.getInstance(activity);
            boolean exists = recentFiles.getFileId(currentFilename) >= 0;
            if (!exists) {
                recentFiles.addFile(currentFilename);
            }
        }
    }

    @Override
    public void onResume() {
        PianoView piano = (PianoView) playerView;
        // The renderer loop restarts only when the activity made a renderer and setupPlayerViews
        // also handed it to the view, which happens only with the renderer enabled.
        if (piano != null && overlayRenderer != null && piano.overlayRenderer != null) {
            piano.overlayRenderer.startLoop();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // With the screen on and assisted mode enabled, the renderer is stopped under its lock.
        // stopped is set, waiters on the lock are woken, and the timer thread is interrupted so a
        // sleeping loop wakes and sees the flag. onResume starts it again.
        if (ScreenReceiver.screenOn && ((PianoView) playerView).overlayRenderer != null) {
            KeyboardRefreshView renderer = ((PianoView) playerView).overlayRenderer;

            if (PianoConfig.assistedModeEnabled) {
                synchronized (renderer.lock) {
                    renderer.stopped = true;
                    renderer.lock.notifyAll();
                    renderer.timerThread.interrupt();
                }
            }
        }

        super.onPause();
    }

    public final void onLyricsToggle() {
        if (!checkReady(true)) {
            return;
        }
        // When playing is false, i.e. the pause icon is up, the press only toggles playback and
        // the lyrics stay as they are.
        if(!playing){
            togglePlayback();
            return;
        }
        if (lyricsHidden) showLyrics(true); else hideLyrics();
    }

    @Override
    public final synchronized void showAlert(String title, String message, Activity activity) {
        // Only one info dialog at a time. The flag is cleared when the dialog goes, by OK, Back or a
        // tap outside, and the method is synchronized so two callers cannot both pass the check.
        if (dialogShowing) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int msg) {
                dialogShowing = false;
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialogShowing = true;
        alert.show();
    }

    @Override
    final public void createPlayer() {
        // Panels are hidden and any old player is stopped before it is replaced. A new overlay,
        // renderer and PianoView are made on every call, so setupPlayerViews must run afterwards
        // to attach them. ChordSelectListener and the scale dialog do this by calling setupLayout
        // next.
        hideTrackList();
        hideInstrumentList();

        if (playerView != null) {
            playerView.stopAll();
            playerView = null;
        }

        overlayView = new PianoSurfaceView(this);
        overlayRenderer = new KeyboardRefreshView(this);

        playerView = new PianoView(this, currentFilename, handler, baseFilename);
        // The view receives its own touch events.
        playerView.setOnTouchListener(playerView);
        playerView.setFocusableInTouchMode(true);
        playerView.setClickable(true);
        activePlayer = playerView;

        if (playerView != null) {
            playerView.tempFileName = "tmp.mid";
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the track list first, then the instrument list. Only on the main screen does
        // it ask whether to exit; the negative button does nothing beyond closing the dialog.
        if(!trackListHidden){
            hideTrackList();
            return;
        }

        if(!onMainScreen) {
            hideInstrumentList();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Exit Piano Instructor ?");
            AlertDialog q = builder.create();
            q.setButton("Yes, Exit", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            q.setButton2("No, let me Play", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });
            q.show();
        }
    }

    public final void showModeDialog() {

        // The list order fixes the indices the listener switches on: 0 play-along, 1 full view, 2
        // step-by-step, 3 chords, 4 scales.
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Play-along on Virtual Piano");
        modes.add("Full-view Practise on Your Piano");
        modes.add("Step-by-Step Practise");
        modes.add("Chords Practise");
        modes.add("Scales Practise");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a Mode");

        // dialogOpen is set before the dialog shows; this method does not clear it.
        playerView.dialogOpen = true;
        CharSequence[] modeLabels = modes.toArray(new CharSequence[modes.size()]);
        builder.setSingleChoiceItems(modeLabels, modeIndex, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int index) {
                // The first three modes need a loaded song and close the dialog when checkReady
                // fails; chords and scales do not.
                if(index <=  2 && !checkReady(true)){
                    dialog.cancel();
                    return;
                }

                if(index == 0){
                    if(((PianoView)playerView).getMidiSequencer() != null){
                        // A playerState other than 1 counts as playing, and then the lyrics toggle
                        // runs if the track list is hidden.
                        boolean isPlaying = ((PianoView)playerView).getMidiSequencer().playerState != 1;

                        if(isPlaying) {
                            if(trackListHidden) onLyricsToggle();
                        }
                    }
                    ((PianoView) playerView).startLesson();
                }
                else if(index == 1){
                    if(((PianoView)playerView).getMidiSequencer() != null){
                        boolean isPlaying = ((PianoView)playerView).getMidiSequencer().playerState != 1;
                        if(isPlaying) {
                            if(trackListHidden) onLyricsToggle();
                        }
                    }
                    ((PianoView)playerView).startPractice();
                }
                else if(index == 2){

                    // Step-by-step stops playback, then calls startLesson, beginPractice and
                    // beginSteps in that order.
                    stopPlayback();
                    ((PianoView) playerView).startLesson();
                    ((PianoView) playerView).beginPractice();
                    ((PianoView) playerView).beginSteps();

                }else if(index==3){
                    // Chord and scale modes chain into the root note dialog. modeIndex is stored
                    // before any chord or scale is chosen.
                    showRootNoteDialog(true);
                }else if(index == 4){
                    showRootNoteDialog(false);
                }

                modeIndex = index;
                dialog.cancel();

                ((PianoView)playerView).invalidateKeys();
            }
        });

        AlertDialog finalDialog = builder.create();

        finalDialog.show();
    }

    @Override
    public final int getTouchMarginTop() {
        // The height left after subtracting 88 pixels, divided by the default octave span; a
        // 1080-pixel screen leaves 992 before the division.
        return (int) ((screenHeight - 64 - 4 - 20) / PianoConfig.DEFAULT_OCTAVE_SPAN);
    }

    @Override
    public final void resetProgress() {
        super.resetProgress();
        applyScreenSettings();


        // Synth instrument preference 3 restores the last used instrument index.
        if(PianoPreferences.getSynthInstrument(activity) == 3){
            instrumentIndex = PianoPreferences.getLastSynthInstrument(activity);
        }

        // The stored volume is a fraction, converted to 0 to 100; 0.75 becomes 75.
        playerView.setMidiFileVolume((int)(PreferenceHelper.getMidiVolume(activity) * 100.0));

        if(!initialized) {
            // The loading dialog appears only before the first initialization, and SongLoadTask
            // dismisses it.
            loadingDialog = ProgressDialog.show(activity, "Please Wait", "Initializing Keyboard", true);
        }

        // Song loading continues asynchronously. A scale or chord is loaded when it ends, after the
        // instrument change that clears the keyboard.
        SongLoadTask songLoadTask = new SongLoadTask();
        songLoadTask.execute();

        ((PianoView)playerView).syncPlayer();
    }

    @Override
    public final void resetLyricsText() {
        if (playerView.lyricsText != null) {
            // Each blank-line pair becomes a space and one newline before the base class processes
            // the text, e.g. "a\n\nb" becomes "a \nb".
            playerView.lyricsText = playerView.lyricsText.replace("\n\n",
                " \n");
        }
        super.resetLyricsText();
    }

    @Override
    public final void onTrackChanged() {
        if (playerView != null) {
            if (playerView.getMidiSequencer() != null) {
                // In format 0 all channels share track 0, so the instrument row is the current
                // channel's position in that track's channel list, or -1 if it is absent. In
                // format 1 the current track index is used directly. Other formats only redraw the
                // track view.
                if (playerView.getMidiSequencer().getMidiFormatType() == 0) {
                    int channel = playerView.getMidiSequencer().currentChannel;
                    int instrument = playerView.getMidiSequencer().getTrack(0)
                            .getChannelIds().indexOf(channel);
                    trackView.setTrack(playerView, instrument);
                } else if (playerView.getMidiSequencer().getMidiFormatType() == 1) {
                    trackView.setTrack(playerView, playerView
                            .getMidiSequencer().currentTrack);
                }
                trackView.invalidate();
            }
        }
        if ((playerView == null || playerView.getMidiSequencer() == null || playerView.getMidiSequencer().soloChannel != -1) && playerView != null) {
            playerView.getMidiSequencer();
        }
    }

    @Override
    public final void onLoadingStarted() {
        loadSamplesAsync();
    }

    public final void loadSamplesAsync() {
        // The progress dialog appears only before initialization, so samplesDialog may be null
        // when the task finishes.
        if(!initialized) {
            samplesDialog = ProgressDialog.show(activity, "Please Wait", "Initializing Piano Samples", true);
        }
        SampleLoadTask sampleLoadTask = new SampleLoadTask();
        sampleLoadTask.execute();
    }

    public final void onLoopChanged(boolean hasLoop1) {
        // Lyrics visibility follows the flag, and the play button is placed again to fit.
        showLyrics(hasLoop1);
        placePlayButton();
    }

    @Override
    public final void selectInstrument(int index, boolean withLoading) {
        // The index is stored first so both paths below use it. With loading, saving runs on a
        // background thread and the change is applied on the UI thread afterwards. Without
        // loading, both happen at once on the caller's thread.
        instrumentIndex = index;
        dismissInstrumentMessage();
        if (withLoading) {
            InstrumentLoadTask instrumentLoadTask = new InstrumentLoadTask();
            instrumentLoadTask.execute();
        } else {
            saveInstrumentPreference();
            applyInstrumentChange();
        }

    }

    @Override
    public final void openSettings() {
        // The snapshot is taken before settings open and compared when they return. The request
        // code here is 9300, but onActivityResult reacts to resultCode 10300.
        programPending = PianoPreferences.isUseSustainNote(this, instrumentIndex);
        Intent optionsActivity = createSettingsIntent();
        startActivityForResult(optionsActivity, 9300);
    }

    @Override
    public final void onSongFinished() {
        // Runs only with the score-summary preference, mode 2 and a loaded sequencer. Grades
        // compare the score with the track's note count: 100 notes and a score of 85 gives
        // "Good!", since 85 is above 80 but not above 90.
        if (PianoPreferences.isShowScoreSum(activity)) {
            if (((PianoView)playerView).mode == 2) {
                if (((PianoView)playerView).getMidiSequencer() != null) {
                    int channelNotes = ((PianoView)playerView).getTotalChannelNotes();
                    String summaryText = null;
                    if (((PianoView)playerView).score >= channelNotes) {
                        summaryText = "Perfect!";
                    } else if (((PianoView)playerView).score > channelNotes * 0.9) {
                        summaryText = "Very Good!";
                    } else if (((PianoView)playerView).score > channelNotes * 0.8) {
                        summaryText = "Good!";
                    } else if (((PianoView)playerView).score > channelNotes * 0.6) {
                        summaryText = "Not Bad, you can slow down the tempo and practise more!";
                    } else {
                        summaryText = "You need more practise, use the step-by-step mode!";
                    }
                    String message = "Track: "
                            + ((PianoView)playerView).getTrackAt(playerView.displayTrack).getName() + "\n";

                    if(((PianoView)playerView).tempoText != null){
                        message += "Tempo: " + ((PianoView)playerView).tempoText + "\n";
                    }
                    // The points shown are the score times 100.
                    message += "Points: " + ((PianoView)playerView).score * 100 + "\n" ;
                    message += summaryText;

                    DialogInterface.OnClickListener okListener = new ScoreOkListener(this);

                    TextView tv = new TextView(activity);
                    tv.setText(message, TextView.BufferType.SPANNABLE);
                    // The text was set as SPANNABLE, which is why this cast holds.
                    Spannable getText = (Spannable) tv.getText();


                    Activity context = activity;

                    TypedValue typedValue = new TypedValue();
                    // The theme's alertDialogTheme attribute is read without resolving references,
                    // and its data is used as the theme for the text and scroll views.
                    context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);
                    AlertDialog theDialog = new AlertDialog.Builder(context).create();

                    theDialog.setTitle("Score Summary");
                    theDialog.setCancelable(true);
                    TextView tv2 = new TextView(new ContextThemeWrapper(context, typedValue.data));
                    tv2.setText(getText);
                    ScrollView sc = new ScrollView(new ContextThemeWrapper(context, typedValue.data));
                    sc.setPadding(40, 40, 40, 40);
                    sc.addView(tv2);
                    theDialog.setView(sc);
                    theDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okListener);

                    // The dialog is not shown while the activity is finishing. The score is reset
                    // to 0 either way.
                    if (!context.isFinishing()) {
                        theDialog.show();
                    }
                    ((PianoView)playerView).score = 0;
                }
            }
        }
    }

    @Override
    public final void exitApp() {
        finish();
    }

    @Override
    public final void handleMenuItem(int msg1) {
        // The base class handles the item first. Instrument returns at once. Reset piano is an
        // independent check that then falls through to the chain below, where nothing else matches
        // it.
        super.handleMenuItem(msg1);
        if (msg1 == MenuIds.INSTRUMENT - 1) {
            showInstrumentList();
            return;
        }

        if (msg1 == MenuIds.RESET_PIANO - 1) {
            if(((PianoView)playerView).state != null){
                // The reset happens only when the keyboard state exists.
                UiUtils.showToast(activity, "Piano Reset", 81, 0);
                ((PianoView)playerView).state.reloadPlayers(true);
            }
        }

        if (msg1 == MenuIds.LOAD_SONG - 1) {
            loadSong();
        } else if (msg1 == MenuIds.PRACTICE_MODE - 1) {
            showModeDialog();
        } else if (msg1 == MenuIds.TEMPO_SPEED - 1) {
            showTempoDialog();
        } else if (msg1 == MenuIds.SEARCH_WEB - 1) {
            FavoritesBrowser.showSearchDialog(this);
        } else if (msg1 == MenuIds.SET_LOOP - 1) {
            requestLoopSetup();
        } else if (msg1 == MenuIds.STOP_LOOP - 1) {
            // The loop ends when both markers are cleared.
            playerView.loopStart = 0;
            playerView.loopEnd = 0;
            hideStartEndButtons();
        } else if (msg1 == MenuIds.VOLUME - 1) {
            showVolumeDialog();
        } else if (msg1 == MenuIds.LYRICS - 1) {
            onLyricsToggle();
        }
    }

    /** A touch on the upper half of the keyboard shows the menu bar again. */
    public final void hideToolbar() {
        menuBar.setVisibility(View.INVISIBLE);
    }

    public final void showToolbar() {
        menuBar.setVisibility(View.VISIBLE);
    }

    /**
     * Both shifts are synchronized on the activity, so a repeating step never overlaps another
     * shift.
     */
    public final synchronized void shiftKeyUp() {

        PianoView pianoView = (PianoView)playerView;

        // The visible span is visibleOctaves times 12 keys, plus the closing key with one row. The
        // root moves only while root plus span stays at most 108. Example: root 48 with two
        // octaves on one row spans 25 keys; 73 is allowed, and 48 is a C, so the root becomes 50.
        int maxOctaves = (int) pianoView.state.visibleOctaves;
        int numberOfKeys =  maxOctaves*12;
        if (pianoView.state.rowCount==1){
            numberOfKeys++;
        }

        if(pianoView.state.rootNote+numberOfKeys <= 108){
            NoteKeyboard keyboard = pianoView.state;
            // step to the next white key; E-F and B-C are only a semitone apart
            int r = keyboard.rootNote % keyboard.notesPerOctave;
            if(r == 4 || r == 11) {
                ++keyboard.rootNote;
            }else{
                keyboard.rootNote += 2;
            }

            // After the root changes, the scale, key sounds, drawing and player sync are
            // refreshed.
            keyboard.updateScale();

            pianoView.reloadKeySounds(true);
            pianoView.invalidateKeys();
            pianoView.syncPlayer();
        }
    }

    public final synchronized void shiftKeyDown() {

        PianoView pianoView = (PianoView)playerView;

        // Shifts down only while the root is above 24: 29 goes to 28, 26 goes to 24 and then
        // stops, and 25 goes to 23.
        if(pianoView.state.rootNote > 24) {
            NoteKeyboard keyboard = pianoView.state;
            // step to the previous white key; C-B and F-E are only a semitone apart
            int r = keyboard.rootNote % keyboard.notesPerOctave;
            if (r == 0 || r == 5) {
                --keyboard.rootNote;
            } else {
                keyboard.rootNote -= 2;
            }
            keyboard.updateScale();

            pianoView.invalidateKeys();
            pianoView.reloadKeySounds(true);
            pianoView.syncPlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1 :
            {
                // Request code 1 comes from loadSong. The chooser opens only when the first result
                // is granted; otherwise a toast reports the denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openSongChooser();
                }else{
                    Toast.makeText(this, "Storage Permission is Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    public final void showVolumeDialog() {
        // Builds two labelled seek bars in a RelativeLayout, labels on the left and bars to their
        // right, with the second row below the first. The RIGHT_OF and BELOW rules refer to the
        // ids set here.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.setTitle("Volume");

        android.widget.RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        RelativeLayout dView = new RelativeLayout(this);
        dView.setId(1005);

        dView.setPadding(10, 10, 10, 10);
        android.widget.RelativeLayout.LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, dView.getId());

        TextView volumeText = new TextView(this);
        volumeText.setTextSize(20);
        volumeText.setLayoutParams(lp1);
        volumeText.setPadding(10, 10, 10, 10);
        volumeText.setGravity(Gravity.CENTER);
        volumeText.setId(1022);
        volumeText.setText("Song Volume");

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, dView.getId());
        lp2.addRule(RelativeLayout.BELOW, volumeText.getId());
        TextView volumeText2 = new TextView(this);
        volumeText2.setTextSize(20);
        volumeText2.setLayoutParams(lp2);
        volumeText2.setPadding(10, 10, 10, 10);
        volumeText2.setGravity(Gravity.CENTER);
        volumeText2.setId(1023);
        volumeText2.setText("Instrument Volume");

        android.widget.RelativeLayout.LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, dView.getId());
        p2.addRule(RelativeLayout.RIGHT_OF, volumeText.getId());
        SeekBar v = new SeekBar(this);
        // Bars run 0 to 100 and start from the stored fractions times 100, so 0.5 shows 50. The
        // listeners below receive the changes.
        v.setMax(100);
        v.setProgress((int) (PreferenceHelper.getMidiVolume(activity) * 100));
        v.setLayoutParams(p2);


        android.widget.RelativeLayout.LayoutParams p3 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, dView.getId());
        p3.addRule(RelativeLayout.RIGHT_OF, volumeText2.getId());
        p3.addRule(RelativeLayout.BELOW, volumeText.getId());
        SeekBar v2 = new SeekBar(this);
        v2.setMax(100);
        v2.setProgress((int) (PreferenceHelper.getSynthVolume(activity) * 100));
        v2.setLayoutParams(p3);

        SeekBar.OnSeekBarChangeListener listener = new MidiVolumeSeekListener(this);
        v.setOnSeekBarChangeListener(listener);
        SeekBar.OnSeekBarChangeListener listener2 = new SynthVolumeSeekListener(this);
        v2.setOnSeekBarChangeListener(listener2);

        dView.addView(volumeText);
        dView.addView(v);
        dView.addView(volumeText2);
        dView.addView(v2);
        dView.setLayoutParams(params);
        ScrollView sVw = new ScrollView(activity);
        sVw.addView(dView);
        dialog.setView(sVw);
        // OK only cancels the dialog and applies nothing itself.
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public final void onMessageType(Integer msg) {
        // Each message is checked separately, and a null message matches nothing. 5001 and 5002
        // both stop the sounding keys.
        if (msg != null
                && msg.intValue() == 5001) {
            ((PianoView)playerView).stopKeys();
        } else if (msg != null
                && msg.intValue() == 5002) {
            ((PianoView)playerView).stopKeys();
        }

        if (msg != null && msg.intValue() == 1019) {
            placePlayButton();
        }

        if (msg != null && msg.intValue() == 2226) {
            releaseAndNotify();
        }

        // Handles the loop request. The base buttons are shown and startEndHidden is cleared, so
        // the menu offers Stop Loop. Both labels show the markers formatted at rate 1.0.
        if (msg != null && msg.intValue() == 1020) {
            super.showStartEndButtons();
            UiUtils.showShortToast(this,
                "Set Loop Start and End");
            startEndHidden = false;
            startButton.setText(
                    "Start: " + FileUtils.formatDuration(playerView.loopStart, 1.0));


            endButton.setText("End: "
                    + FileUtils.formatDuration(playerView.loopEnd, 1.0));
            startButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.VISIBLE);
        }

        // Triangle messages repaint the key-shift areas: the left or right one alone in red, or
        // both in gray.
        if (msg != null && msg.intValue() == DebugFlags.TRIANGLE_LEFT_MSG) {

            ShapeDrawable sh = new ShapeDrawable(createTriangleLeft());
            sh.getPaint().setColor(Color.parseColor(MidiConfig.RED_COLOR));
            sh.getPaint().setAlpha(250);
            leftTouchArea.setBackground(sh);
        }

        else if (msg != null && msg.intValue() == DebugFlags.TRIANGLE_RIGHT_MSG) {
            ShapeDrawable sh2 = new ShapeDrawable(createTriangleRight());
            sh2.getPaint().setColor(Color.parseColor(MidiConfig.RED_COLOR));
            sh2.getPaint().setAlpha(250);
            rightTouchArea.setBackground(sh2);
        }
        else if (msg != null && msg.intValue() == DebugFlags.TRIANGLE_BOTH_MSG) {
            ShapeDrawable sh3 = new ShapeDrawable(createTriangleLeft());
            sh3.getPaint().setColor(Color.parseColor(MidiConfig.GRAY_COLOR));
            sh3.getPaint().setAlpha(250);
            leftTouchArea.setBackground(sh3);

            ShapeDrawable sh4 = new ShapeDrawable(createTriangleRight());
            sh4.getPaint().setColor(Color.parseColor(MidiConfig.GRAY_COLOR));
            sh4.getPaint().setAlpha(250);
            rightTouchArea.setBackground(sh4);
        }
    }

    @Override
    public final void setupLayout() {
        // The screen size is read before setupPlayerViews. Touch buttons, lyrics and start/end
        // buttons are set up only while the right touch area has no parent, so later calls skip
        // them.
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        setupPlayerViews();
        if (rightTouchArea.getParent() == null) {
            setupTouchButtons();
            setupLyricsView();
            setupStartEndButtons();
        }
        applyScreenSettings();
        if (playerView.defaultTitle != null) {
            new StringBuilder(" * ").append(playerView.defaultTitle);
        }


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public final void showHelp() {
        Hints.show(activity);
    }

    public final void showScaleDialog() {
        // Names are rebuilt from the scale table's key order on each opening and printed to
        // standard output.
        scaleNames = new ArrayList<String>();
        for (String name : PianoConfig.scaleTable.entries.keySet()) {
            System.out.println(name + ":" + PianoConfig.scaleTable.entries.get(name));
            scaleNames.add(name);
        }
        CharSequence[] labels = scaleNames.toArray(new CharSequence[scaleNames
                .size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a Scale");
        playerView.dialogOpen = true;
        builder.setSingleChoiceItems(labels, scaleIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int index) {
                        // A scale choice clears the file and records the scale index and
                        // MODE_SCALE, then rebuilds player and layout. SongLoadTask applies the
                        // scale when loading ends.
                        currentFilename = null;
                        baseFilename = selectedRootName + " " + ( (String) scaleNames
                                .get(index));
                        loadMode = MODE_SCALE;
                        scaleIndex = index;
                        createPlayer();
                        setupLayout();
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void onPlayerIdle() {
        // When running is set, waiting loaders are released directly; otherwise message 2223 is
        // posted.
        if (running) {
            releaseAndNotify();
        } else {
            UiUtils.sendMessageType(handler, 2223);
        }

    }

    public final void loadSong() {
        // A check result of -1 requests the permission with request code 1 and returns;
        // onRequestPermissionsResult then opens the chooser. A toast comes first when a rationale
        // should be shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == -1) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                Toast.makeText(this, "Storage Permission is Denied need to show rationale", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
            return;
        }
        openSongChooser();
    }

    private void showRootNoteDialog(boolean chordMode) {
        // The position in this list is the semitone from C stored in rootNoteIndex.
        CharSequence[] notes = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Root Note");
        builder.setSingleChoiceItems(notes, rootNoteIndex, new RootNoteListener(this, notes, chordMode));
        builder.create().show();
    }

    private void saveInstrumentPreference() {
        // The index is narrowed to a byte for export, then saved as the last synth instrument.
        SampleInstaller.exportInstruments(activity, (byte) instrumentIndex);
        PianoPreferences.setLastSynthInstrument(activity, instrumentIndex);
    }

    private void applyInstrumentChange() {
        ((PianoView)playerView).reset();
        // The keyboard is reset and reactivated. Setting initialized afterwards stops further
        // first-time dialogs and asset installs.
        setKeyboardActive(true);
        initialized = true;
    }

    /**
     * Posted on finger-up from either shift area. It cancels both repeating steps, sets
     * keyboardLoader on the state and deactivates the keyboard.
     */
    private Runnable stopStepRunnable = new Runnable() {
        @Override
        public final void run() {
            handler.removeCallbacks(stepDownRunnable);
            handler.removeCallbacks(stepUpRunnable);
            ((PianoView)playerView).state.keyboardLoader = true;
            setKeyboardActive(false);
        }
    };

    @Override
    public final boolean onLeftTouch(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Any pending down step is removed before posting, so repeated presses never run two
            // loops. Returning false leaves the event unconsumed. The left area steps down and the
            // right area steps up.
            handler.removeCallbacks(stepDownRunnable);
            handler.postAtTime(stepDownRunnable, SystemClock.uptimeMillis() + 0);
        } else if (action == MotionEvent.ACTION_UP) {
            handler.postAtTime(stopStepRunnable, SystemClock.uptimeMillis() + 0);
        }

        return false;
    }

    private Runnable stepUpRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself 150 ms after each step until stopStepRunnable removes it. A
            // one-second hold runs at 0, 150 and on to 900 ms, seven steps, each bounded by the
            // checks in shiftKeyUp.
            shiftKeyUp();
            long now = SystemClock.uptimeMillis();
            handler.postAtTime(this, now+150);
        }
    };

    private Runnable stepDownRunnable = new Runnable() {
        @Override
        public final void run() {
            // Same repeating scheme, stepping down.
            shiftKeyDown();
            long now = SystemClock.uptimeMillis();
            handler.postAtTime(this, now+150);
        }
    };

    @Override
    public final boolean onRightTouch(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(stepUpRunnable);
            handler.postAtTime(stepUpRunnable, SystemClock.uptimeMillis() + 0);

        } else if (action == MotionEvent.ACTION_UP) {
            handler.postAtTime(stopStepRunnable, SystemClock
                    .uptimeMillis() + 0);
        }

        return false;
    }

    /**
     * Reloads players only in mode 2; otherwise does nothing.
     */
    private synchronized void setKeyboardActive(boolean active) {
        if(((PianoView)playerView).mode == 2) {
            ((PianoView)playerView).state.reloadPlayers(active);
        }
    }

    private void releaseAndNotify(){
        // Wakes every thread waiting on fileLoadLock, then posts 2224.
        synchronized (fileLoadLock) {
            fileLoadLock.notifyAll();
        }
        UiUtils.sendMessageType(handler, 2224);
    }

    /**
     * Installs sample assets off the UI thread and dismisses samplesDialog in onPostExecute. The
     * catch covers a dialog that was never shown.
     */
    final class SampleLoadTask extends AsyncTask {

        private SampleLoadTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            SampleInstaller.installAssets(activity);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                samplesDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    final class SongLoadTask extends AsyncTask {
        private SongLoadTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadSongSamples();
        }

        /**
         * In the background, assets are installed only before initialization. The loading dialog
         * is then dismissed, and failures such as a null dialog are ignored.
         */
        private Void loadSongSamples() {
            if (!initialized) {
                SampleInstaller.installAssets(PianoActivity.this);
            }
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The instrument preference is applied only once ready is true, which the end of this
            // method sets, so the first load skips it. 1 opens the instrument list, 2 selects
            // instrument 0 and 3 restores the last one.
            int instrument = PianoPreferences.getSynthInstrument(activity);
            if(instrument == 1 && ready){

                showInstrumentList();
            }else if(instrument == 2 && ready){
                instrumentIndex = 0;
                selectInstrument(instrumentIndex, false);
            }else if(instrument == 3 && ready){
                instrumentIndex = PianoPreferences.getLastSynthInstrument(activity);
                selectInstrument(instrumentIndex, false);
            }

            playerView.onViewReady();

            if ((PianoPreferences.isAskTempo(activity)) && (ready)) {
                showTempoDialog();
            }

            // Playback starts only when a sequencer with at least one track is loaded.
            if(playerView != null) {
                if(playerView.getMidiSequencer() != null) {
                    if (playerView.getMidiSequencer().getTrackTotal() > 0) {
                        playerView.prepareSequencer();
                        playerView.startPlayback();
                    }
                }
            }
            // refresh happens only on later loads, since ready is set just below.
            if(playerView != null && ready){
                ((PianoView) playerView).refresh();
            }

            ready = true;

            ((PianoView)playerView).invalidateKeys();

            // The UI thread is held for 500 ms before the lesson starts.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            if (playerView != null) {
                if (playerView != null) {
                    ((PianoView) playerView).startLesson();
                }

                if (playerView != null && playerView.getMidiSequencer() != null && ready) {
                    // Mode preference: 1 asks with the mode dialog, 2 keeps the lesson just
                    // started, 3 starts the lesson again and 4 switches to practice.
                    int mode = PianoPreferences.getMode(activity);
                    if (mode == 1) {
                        showModeDialog();
                    } else if (mode != 2) {
                        if (mode == 3) {
                            ((PianoView) playerView).startLesson();
                        } else if (mode == 4) {
                            ((PianoView) playerView).startPractice();
                        }
                    }

                    if(showPressHint){
                        UiUtils.showShortToast(activity,
                        "Press Play to Start or Tap on the notes");
                        showPressHint = false;
                    }
                }
            }

            // The chord or scale is applied last, after the instrument change, and the title is
            // set from the root and name. MODE_FILE applies neither.
            if(loadMode ==  MODE_SCALE) {
                int i = scaleIndex;
                String scaleName = (String) scaleNames.get(i);
                titleView.setText(selectedRootName + " " + scaleName);
                ScaleBuilder.applyScale(playerView, scaleNames, i, rootNoteIndex);
            } else if(loadMode ==  MODE_CHORD){
                int i = chordIndex;
                String chordName = chordNames.get(i);
                titleView.setText(selectedRootName + " " + chordName);
                ScaleBuilder.applyChord(playerView,chordNames, i, rootNoteIndex);
            }
        }
    }
    /**
     * Saves the instrument preference in the background and applies the change on the UI thread
     * once saving ends.
     */
    final class InstrumentLoadTask extends AsyncTask {

        private InstrumentLoadTask() {

        }
        @Override
        protected final Object doInBackground(Object[] params) {
            return loadInstrumentSamples();
        }

        @Override
        protected final void onPostExecute(Object result) {
            applyInstrumentChange();
        }

        private Void loadInstrumentSamples() {

            saveInstrumentPreference();

            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {
            }
            return null;
        }
    }
}
