/*
 * Robolectric tests that pick the piano activity's options menu items one by one and check what
 * each leaves behind: dialogs, lists, stored preferences, toasts, started intents and the file the
 * sequencer writes for the platform player. Each test launches a song written to a temporary
 * folder through PianoScreen, which resets the stores and installs bitmap surfaces. The After
 * method stops the player threads so none outlives its test. The helpers select, dialog and
 * PianoScreen.waitFor let the main looper and the player threads run until a menu action has taken
 * effect, since much of it lands only after posted work runs.
 */
package com.soltevo.android.pi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.midi.MidiBytes;
import com.soltevo.android.midi.MidiPlayer2;
import com.soltevo.android.pi.lib.PianoView;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.utils.FileDbHelper;
import com.soltevo.android.utils.FileUtils2;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoMenuTest {

    /**
     * A new folder per test holds the written song, so songs of different tests never share a
     * path.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void stopPlayer() {
        PianoScreen.stop();
    }

    private PianoActivity withSong(String name, byte[] song) throws Exception {
        return PianoScreen.launchSong(dir.getRoot(), name, song);
    }

    /**
     * The default song; the track-list tests below expect it to give two rows.
     */
    private PianoActivity withSong() throws Exception {
        return withSong("song.mid", MidiBytes.song());
    }

    /** Picks an item of the menu that the menu button opens. */
    static void select(PianoActivity activity, int menuId) {
        // A fresh RoboMenu filled by onPrepareOptionsMenu, so the items are the ones the activity
        // builds for its current state on each call.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Items are looked up under menuId - 1, so the ids the activity gives them sit one below
        // the MenuIds constants; a missing item fails here rather than being passed on as null.
        MenuItem item = menu.findItem(menuId - 1);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        // With a condition already true, waitFor only idles the main looper once, running whatever
        // the selection posted before the caller checks anything.
        PianoScreen.waitFor(() -> true);
    }

    static AlertDialog dialog(String title) {
        // A dialog can be shown from posted work, so the search is retried until one matches, then
        // run once more to return it.
        PianoScreen.waitFor(() -> find(title) != null);
        return find(title);
    }

    /**
     * Returns the first dialog, in ShadowDialog's order, that is still showing and whose title
     * begins with the text given. The prefix lets callers leave off the rest of a longer title,
     * and dismissed dialogs are skipped.
     */
    private static AlertDialog find(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence t = shadowOf(d).getTitle();
            if (d.isShowing() && t != null && t.toString().startsWith(title)) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void practiceModeDialogSwitchesModes() throws Exception {
        PianoActivity activity = withSong();
        PianoView piano = (PianoView) activity.playerView;
        select(activity, MenuIds.PRACTICE_MODE);
        // Item 1 of the mode list sets mode 3 and item 0 sets mode 2, so the mode number is not
        // the list position.
        shadowOf(dialog("Choose a Mode")).clickOnItem(1);
        assertEquals(3, piano.mode);
        select(activity, MenuIds.PRACTICE_MODE);
        shadowOf(dialog("Choose a Mode")).clickOnItem(0);
        assertEquals(2, piano.mode);
    }

    /** Picks a practice mode, a root note and an entry of the list that follows; the new keyboard shows it. */
    private PianoView practise(int mode, int root, String list, int entry) throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.PRACTICE_MODE);
        shadowOf(dialog("Choose a Mode")).clickOnItem(mode);
        shadowOf(dialog("Choose Root Note")).clickOnItem(root);
        shadowOf(dialog(list)).clickOnItem(entry);
        // Waits until the keyboard state exists and holds note 62, which the scale checked below
        // also contains, so the asserts run only after the new keyboard has been built.
        PianoScreen.waitFor(() -> ((PianoView) activity.playerView).state != null
                && ((PianoView) activity.playerView).state.getNote(62) != null);
        return (PianoView) activity.playerView;
    }

    @Test
    public void chordPracticeShowsTheChordOnTheKeyboard() throws Exception {
        PianoView piano = practise(3, 2, "Choose a Chord", 1);
        assertNotNull(piano.state.getNote(65));
        assertNotNull(piano.state.getNote(69));
        assertEquals(null, piano.state.getNote(66));
        assertEquals("D min", piano.pianoActivity.titleView.getText().toString());
        // The track view follows with no song in the player.
        piano.pianoActivity.onTrackChanged();
    }

    @Test
    public void scalePracticeShowsTheScaleOnTheKeyboard() throws Exception {
        PianoView piano = practise(4, 0, "Choose a Scale", 0);
        for (int note : new int[]{60, 62, 64, 65, 67, 69, 71, 72}) assertNotNull(piano.state.getNote(note));
        assertEquals(null, piano.state.getNote(61));
        assertEquals("C Major", piano.pianoActivity.titleView.getText().toString());
    }

    @Test
    public void instrumentListPicksAnInstrumentAndOkClosesIt() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.INSTRUMENT);
        // The menu item shows the list in place rather than in a dialog. OK below hides it with
        // INVISIBLE, so it keeps its layout space.
        assertEquals(View.VISIBLE, activity.instrumentList.getVisibility());
        assertEquals(128, activity.instrumentList.getAdapter().getCount());
        shadowOf(activity.instrumentList).performItemClick(5);
        // The test polls for the stored pick, as it may land only after the main looper or a
        // player thread runs; the activity's own index is checked after it.
        PianoScreen.waitFor(() -> PianoScreen.prefs().getInt("lastUsedSynthInstrPref", -1) == 5);
        assertEquals(5, activity.instrumentIndex);
        activity.okButton.performClick();
        assertEquals(View.INVISIBLE, activity.instrumentList.getVisibility());
    }

    @Test
    public void trackListSelectsMutesAndSolosTracks() throws Exception {
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        select(activity, MenuIds.TRACKS);
        assertEquals(View.VISIBLE, activity.trackListView.getVisibility());
        // The default song gives two rows; clicking row 1 makes track 1 the one the player view
        // displays.
        assertEquals(2, activity.trackListView.getAdapter().getCount());
        shadowOf(activity.trackListView).performItemClick(1);
        assertEquals(1, activity.playerView.displayTrack);
        // A row built fresh from the adapter carries the mute and solo buttons, whose clicks act
        // on that row's track.
        View row = activity.trackListView.getAdapter().getView(1, null, activity.trackListView);
        row.findViewById(com.soltevo.android.vmidi.R.id.MUTE_INSTRUMENT).performClick();
        PianoScreen.waitFor(() -> activity.playerView.isTrackMuted(1));
        // Muting is checked twice: once in the player view's state and once in the copy of the
        // song the platform player reads, which must come to hold this byte pattern.
        PianoScreen.waitFor(() -> contains(played(sequencer), 0xB0, 0x07, 0x00));
        row.findViewById(com.soltevo.android.vmidi.R.id.SOLO_INSTRUMENT).performClick();
        PianoScreen.waitFor(() -> activity.playerView.isTrackSolo(1));
    }

    /** The temporary copy of the song that the platform player plays. */
    private static byte[] played(MidiPlayer2 sequencer) {
        // The file lies in the sequence's directory under the sequencer's file name; it is read
        // afresh on each call, so polling sees every rewrite.
        return FileUtils2.readFileBytes(new File(new File(sequencer.sequence.directory), sequencer.fileName).getPath());
    }

    static boolean contains(byte[] data, int... pattern) {
        // Tries every start offset at which the whole pattern still fits, masking each byte with
        // 0xFF so signed bytes compare with values up to 255. For data {0x10, 0xB0, 0x07, 0x00}
        // and pattern 0xB0, 0x07, 0x00, the match is found at offset 1. An empty pattern matches
        // at offset 0, even in empty data, and data shorter than the pattern returns false.
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && (data[i + j] & 0xFF) == pattern[j]) j++;
            if (j == pattern.length) return true;
        }
        return false;
    }

    @Test
    public void tempoDialogChangesThePlaybackSpeed() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.TEMPO_SPEED);
        // Item 5 of the tempo list gives a playback rate of 0.5, and the activity keeps 5 as its
        // tempo index.
        shadowOf(dialog("Choose a tempo")).clickOnItem(5);
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        assertEquals(0.5, sequencer.playbackRate, 1e-9);
        assertEquals(5, activity.tempoIndex);
        byte[] written = played(sequencer);
        // Bytes 12 and 13 of a Standard MIDI File header hold the division in ticks per quarter
        // note, big-endian; at half speed the copy handed to the platform player must carry 240
        // there.
        assertEquals(240, ((written[12] & 0xFF) << 8) | (written[13] & 0xFF));
        // A seek at half speed keeps the clock at the position asked for.
        activity.playerView.seekAndUpdateClock(2000);
        assertEquals(2000, activity.playerView.getElapsedTime());
    }

    @Test
    public void volumeDialogStoresSongAndInstrumentVolume() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.VOLUME);
        AlertDialog volume = dialog("Volume");
        // The first bar sets the song volume and the second the instrument volume, as the
        // preference each one writes shows.
        List<SeekBar> bars = views(volume, SeekBar.class);
        assertEquals(2, bars.size());
        // The listeners are called directly with fromUser true, as a drag would do; progress 30 is
        // stored as 0.3 and 80 as 0.8, so the stored volume is the progress divided by 100.
        shadowOf(bars.get(0)).getOnSeekBarChangeListener().onProgressChanged(bars.get(0), 30, true);
        shadowOf(bars.get(1)).getOnSeekBarChangeListener().onProgressChanged(bars.get(1), 80, true);
        assertEquals(0.3f, PianoScreen.prefs().getFloat("midiVolume", 0), 1e-6);
        assertEquals(0.8f, PianoScreen.prefs().getFloat("synthVolume", 0), 1e-6);
    }

    /** The views of one kind that a dialog shows. */
    static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search starts at the decor view, so it covers the whole dialog window and not only a
        // custom content view.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first in child order, with the view itself before its children, so the list keeps
        // the order of the layout; a matching ViewGroup is both added and searched.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    @Test
    public void loopTrainerLoopsBetweenStartAndEnd() throws Exception {
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        // The sequencer clock label, read as mm:ss; the tests advance ShadowSystemClock, so the
        // label follows that virtual clock rather than real time.
        TextView clock = activity.findViewById(com.soltevo.android.resources.R.id.seq_clock);
        select(activity, MenuIds.SET_LOOP);
        assertEquals(View.VISIBLE, activity.startButton.getVisibility());
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        // Advancing the Robolectric clock by two seconds moves the playback position, and the
        // start mark then takes the clock's value, 00:02.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        PianoScreen.waitFor(() -> "00:02".equals(clock.getText().toString()));
        activity.startButton.performClick();
        assertEquals("Start: 00:02", activity.startButton.getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        PianoScreen.waitFor(() -> "00:04".equals(clock.getText().toString()));
        activity.endButton.performClick();
        assertEquals("End: 00:04", activity.endButton.getText().toString());
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        // After three more virtual seconds, the sequencer position must be found below loopEnd,
        // the end mark set above.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        PianoScreen.waitFor(() -> sequencer.getCurrentPosition() < activity.playerView.loopEnd);
        select(activity, MenuIds.STOP_LOOP);
        assertEquals(0, activity.playerView.loopEnd);
        assertEquals(View.INVISIBLE, activity.endButton.getVisibility());
    }

    @Test
    public void lyricsOfAKarShowFollowThePlaybackAndHide() throws Exception {
        // The karaoke preference is written before launch so that the activity finds it when it
        // starts.
        PianoScreen.prefs().edit().putBoolean("karaokeOnPref", true).commit();
        PianoActivity activity = withSong("song.kar", MidiBytes.file(1, 480,
                MidiBytes.track(0x83, 0x60, 0xFF, 0x05, 0x03, 'H', 'e', 'l', 0x8F, 0x00, 0xFF, 0x05, 0x02, 'l', 'o', 0x00, 0xFF, 0x2F, 0x00),
                MidiBytes.track(0x00, 0xC0, 0x00, 0x00, 0x90, 60, 100, 0x9E, 0x00, 0x80, 60, 64, 0x00, 0xFF, 0x2F, 0x00)));
        select(activity, MenuIds.LYRICS);
        PianoScreen.waitFor(() -> activity.playing);
        // The first selection can leave the lyrics shown or hidden, so a second one is made when
        // needed, starting the toggle from hidden.
        if (!activity.lyricsHidden) select(activity, MenuIds.LYRICS);
        assertTrue(activity.lyricsHidden);
        select(activity, MenuIds.LYRICS);
        assertFalse(activity.lyricsHidden);
        // The two lyric events of the first track, Hel and lo, are shown joined with no space.
        assertEquals("Hello", activity.lyricsView.getText().toString());
        // The karaoke monitor marks the next syllable while it waits for it.
        PianoScreen.waitFor(() -> activity.playerView.lyricsCursor == 5);
    }

    @Test
    public void filePropertiesShowTheSong() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.FILE_PROPERTIES);
        AlertDialog properties = dialog("Midi File Properties");
        // Any TextView of the dialog may carry the line, so the check does not depend on the order
        // of the layout.
        assertTrue(views(properties, TextView.class).stream().anyMatch(t -> t.getText().toString().contains("Number of Tracks: 2")));
    }

    @Test
    public void addsTheSongToFavourites() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.ADD_FAVORITE);
        assertEquals("File Added to Favorites", ShadowToast.getTextOfLatestToast());
        // The store is reached through the same singleton the activity used, which
        // PianoScreen.freshStores reset before launch.
        assertTrue(FileDbHelper.getInstance(activity).getFavorites().toString().contains(activity.currentFilename));
    }

    @Test
    public void resetPianoAndShiftTheKeyboard() throws Exception {
        PianoActivity activity = withSong();
        PianoView piano = (PianoView) activity.playerView;
        select(activity, MenuIds.RESET_PIANO);
        assertEquals("Piano Reset", ShadowToast.getTextOfLatestToast());
        int root = piano.state.rootNote;
        // A down and an up at (5, 5) make one tap on the right touch area, which must raise the
        // root note; the left area must then lower it again. MotionEvent.obtain takes down time,
        // event time, action, x, y and meta state.
        activity.rightTouchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.rightTouchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        PianoScreen.waitFor(() -> piano.state.rootNote > root);
        int shifted = piano.state.rootNote;
        activity.leftTouchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.leftTouchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        PianoScreen.waitFor(() -> piano.state.rootNote < shifted);
    }

    @Test
    public void settingsScreenChangesApplyOnReturn() throws Exception {
        PianoActivity activity = withSong();
        PianoView piano = (PianoView) activity.playerView;
        select(activity, MenuIds.PRACTICE_MODE);
        // The practice mode is changed before the settings are opened, so the result is applied
        // while that mode is active.
        shadowOf(dialog("Choose a Mode")).clickOnItem(1);
        select(activity, MenuIds.SETTINGS);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result under request code 9300; the intent it got
        // is reused to build the preference activity, as the system would do.
        assertEquals(9300, started.requestCode);
        PianoPreferences settings = Robolectric.buildActivity(PianoPreferences.class, started.intent).setup().get();
        CheckBoxPreference twoRows = (CheckBoxPreference) settings.findPreference("twoRowsViewModePref");
        twoRows.setChecked(true);
        assertNotNull(settings.findPreference("performancePref"));
        // Handing back the preference activity's result makes the activity apply the settings, so
        // the two-row choice shows as a row count of 2.
        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(2, piano.state.rowCount);
    }

    @Test
    public void helpShowsAHintAndOpensTheHelpPage() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.help);
        // The hint dialog and the browser intent are both expected from the one selection.
        dialog("Hint");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppConfig.helpUrl, browser.getDataString());
    }

    @Test
    public void optionsMenuRateShareOtherAppsLicenceAndExit() throws Exception {
        PianoActivity activity = withSong();
        select(activity, MenuIds.rateApp);
        // Each getNextStartedActivity call takes the oldest intent not yet read, so the checks
        // must follow the order of the selections.
        assertEquals("market://details?id=com.soltevo.android.pianoinstructor", shadowOf(activity).getNextStartedActivity().getDataString());
        select(activity, MenuIds.share);
        // Share starts a chooser, which carries the share intent under EXTRA_INTENT; the store
        // link is checked inside that intent's text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.soltevo.android.pianoinstructor"));
        select(activity, MenuIds.otherApps);
        assertEquals(AppConfig.studioUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        select(activity, MenuIds.license);
        // These items only show dialogs, found by the start of their titles.
        dialog("Piano Instructor v1.0");
        select(activity, MenuIds.openSourceLicenses);
        dialog("Open source licenses");
        select(activity, MenuIds.privacyPolicy);
        dialog("Privacy policy");
        select(activity, MenuIds.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallAsksForTheAppsOwnPackageWhenRegistered() throws Exception {
        PianoActivity activity = withSong();
        // isRegistered is a static flag that outlives the test, so the finally clears it even when
        // an assert fails.
        AppConfig.isRegistered = true;
        try {
            select(activity, MenuIds.uninstall);
            Intent uninstall = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:com.soltevo.android.pianoinstructor", uninstall.getDataString());
        } finally {
            AppConfig.isRegistered = false;
        }
    }

    @Test
    public void languagePickerStoresTheChoice() throws Exception {
        PianoActivity activity = withSong();
        // The choice may change the JVM default locale, so the default in force before is put back
        // in finally for the tests that follow.
        Locale before = Locale.getDefault();
        try {
            select(activity, MenuIds.language);
            shadowOf(dialog("Language")).clickOnItem(1);
            PianoScreen.waitFor(() -> "es".equals(PianoScreen.prefs().getString("locale", "")));
            PianoScreen.waitFor(() -> "Please wait, restarting the app".equals(ShadowToast.getTextOfLatestToast()));
            // The restart is delayed, so the virtual clock is moved three seconds on and the
            // looper idled before the restart intent is read.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            PianoScreen.waitFor(() -> true);
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(PianoActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Three tracks, built through MidiBytes; the track-row test below shows that track 0 carries
     * no notes and that track 2 is the one the percussion filter drops.
     */
    private static byte[] bandSong() {
        return MidiBytes.file(1, 480,
                MidiBytes.track(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x00, 0xFF, 0x2F, 0x00),
                MidiBytes.track(0x00, 0xFF, 0x03, 0x04, 'L', 'e', 'a', 'd', 0x00, 0xC0, 0x05,
                        0x00, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 64, 0x00, 0xFF, 0x2F, 0x00),
                MidiBytes.track(0x00, 0xC9, 0x00, 0x00, 0x99, 36, 100, 0x83, 0x60, 0x89, 36, 64, 0x00, 0xFF, 0x2F, 0x00));
    }

    private static List<String> rows(PianoActivity activity, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < activity.trackListView.getAdapter().getCount(); i++) {
            // Each row is built anew with no view to reuse, so its texts reflect the adapter's
            // data at the time of the call.
            View row = activity.trackListView.getAdapter().getView(i, null, activity.trackListView);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void trackRowsNameTracksAndInstrumentsAndFollowTheSettings() throws Exception {
        PianoActivity activity = withSong("band.mid", bandSong());
        select(activity, MenuIds.TRACKS);
        assertEquals(Arrays.asList("0. Track 0", "1. Lead", "2. Track 2"), rows(activity, com.soltevo.android.vmidi.R.id.TRACK_NAME));
        assertEquals(Arrays.asList("", "Electric Piano 2", "Percussion"), rows(activity, com.soltevo.android.vmidi.R.id.INSTRUMENT_NAME));
        // Filters are read when the track list is built, so each preference change takes effect
        // only once TRACKS is chosen again. The second filter adds to the first, which stays on,
        // and the rows kept keep their track numbers.
        PianoScreen.prefs().edit().putBoolean("onlyTracksWithNotesPref", true).commit();
        select(activity, MenuIds.TRACKS);
        assertEquals(Arrays.asList("1. Lead", "2. Track 2"), rows(activity, com.soltevo.android.vmidi.R.id.TRACK_NAME));
        PianoScreen.prefs().edit().putBoolean("onlyTracksWithoutPercussionPref", true).commit();
        select(activity, MenuIds.TRACKS);
        assertEquals(Arrays.asList("1. Lead"), rows(activity, com.soltevo.android.vmidi.R.id.TRACK_NAME));
    }
}
