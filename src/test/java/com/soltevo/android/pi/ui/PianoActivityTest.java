/*
 * Robolectric checks of the piano activity, drawn with native graphics so the keyboard and note
 * bitmaps hold real pixels. They cover the first-run licence, privacy policy and hint dialogs, and
 * opening songs and recording them in recent files. They also cover play, pause, resume and stop,
 * seeking, the score summary, falling notes with chord names, touch sound, alert dialogs, and
 * screen on and off. Many steps run on other threads, so results are polled through
 * PianoScreen.waitFor, and stopPlayer stops the player after each one.
 */
package com.soltevo.android.pi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltevo.android.midi.MidiBytes;
import com.soltevo.android.midi.MidiPlayer2;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.pi.lib.PianoSurfaceView;
import com.soltevo.android.pi.lib.PianoView;
import com.soltevo.android.pianoinstructor.SongLibrary;
import com.soltevo.android.utils.FileDbHelper;
import com.soltevo.android.vmidiui.ScreenReceiver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void stopPlayer() {
        PianoScreen.stop();
    }

    /**
     * Writes the sample two-track song into the temporary folder and opens it through
     * PianoScreen.launchSong.
     */
    private PianoActivity withSong() throws Exception {
        return PianoScreen.launchSong(dir.getRoot(), "song.mid", MidiBytes.song());
    }

    /**
     * Returns the first showing dialog whose title starts with prefix, or throws AssertionError.
     * Callers that have to wait catch that error and treat it as false until the dialog appears.
     */
    private static Dialog dialogTitled(String prefix) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf(d).getTitle();
            if (d.isShowing() && title != null && title.toString().startsWith(prefix)) return d;
        }
        throw new AssertionError("no dialog " + prefix);
    }

    @Test
    public void startDrawsTheKeyboard() {
        PianoScreen.acceptLicence();
        PianoScreen.launch();
        Bitmap keys = ((PianoScreen.BitmapHolder) PianoSurfaceView.surfaceHolder).bitmap;
        int ivory = 0;
        // Counts the pixels in the middle column that match the ivory key colour. More than a
        // tenth of the height means the keys were drawn into the holder's bitmap.
        for (int y = 0; y < keys.getHeight(); y++) if (keys.getPixel(keys.getWidth() / 2, y) == 0xFFFAF8F0) ivory++;
        assertTrue(ivory > keys.getHeight() / 10);
    }

    @Test
    public void firstRunShowsTheLicenceAndAcceptLeadsToThePrivacyPolicy() {
        PianoActivity activity = PianoScreen.launch();
        // Without acceptLicence, the first launch shows the licence dialog, found by its title
        // prefix.
        AlertDialog eula = (AlertDialog) dialogTitled("Piano Instructor v1.0");
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting must store false under v1.4. The privacy policy dialog must follow, and the
        // activity must stay open.
        PianoScreen.waitFor(() -> !PianoScreen.prefs().getBoolean("v1.4", true));
        PianoScreen.waitFor(() -> { try { return dialogTitled("Privacy policy") != null; } catch (AssertionError e) { return false; } });
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensASongHandedOverAndRecordsItInRecentFiles() throws Exception {
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        assertEquals(2, sequencer.getTrackTotal());
        String second = MidiBytes.write(dir.getRoot(), "second.kar", MidiBytes.song());
        // A second file handed in through onNewIntent must replace the sequencer with a new one
        // and get an id in the recent-files database.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(second))));
        PianoScreen.waitFor(() -> activity.playerView.getMidiSequencer() != null && activity.playerView.getMidiSequencer() != sequencer);
        assertTrue(FileDbHelper.getInstance(activity).getFileId(second) >= 0);
    }

    @Test
    public void playPauseResumeAndStop() throws Exception {
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        // The system clock is virtual here, so advancing it by two seconds is what lets the
        // seq_clock label reach 00:02.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        TextView clock = activity.findViewById(com.soltevo.android.resources.R.id.seq_clock);
        PianoScreen.waitFor(() -> "00:02".equals(clock.getText().toString()));
        activity.playButton.performClick();
        // The second click must lead to playerState 3 and stop playback. The third click resumes,
        // and DPAD_CENTER must then lead to playerState 2.
        PianoScreen.waitFor(() -> sequencer.playerState == 3);
        assertFalse(sequencer.isPlaying());
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        PianoScreen.waitFor(() -> sequencer.playerState == 2);
    }

    @Test
    public void seekBarMovesThePlayerAndTheSongEndShowsTheScoreSummary() throws Exception {
        // The summary dialog depends on showScoreSumPref, so the preference is set before launch.
        PianoScreen.prefs().edit().putBoolean("showScoreSumPref", true).commit();
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        SeekBar bar = (SeekBar) activity.progressBar;
        // Calls the listener directly, as if the user had moved the bar to 50. The player must
        // then report a position of at least 4900, and the tempo label must have text.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        PianoScreen.waitFor(() -> sequencer.getCurrentPosition() >= 4900);
        TextView tempo = activity.findViewById(com.soltevo.android.resources.R.id.tempo);
        PianoScreen.waitFor(() -> tempo.getText().length() > 0);
        // Completion is triggered by hand instead of waiting for the song to end.
        sequencer.onCompletion(null);
        PianoScreen.waitFor(() -> { try { return dialogTitled("Score Summary") != null; } catch (AssertionError e) { return false; } });
    }

    @Test
    public void notesFallOntoTheKeyboardAndChordNamesShow() throws Exception {
        // A C, E, G chord that starts after 0x83 0x60 = 480 ticks, one beat, and ends 0xBC 0x00
        // later, which is 60*128 = 7680 ticks or sixteen beats.
        PianoActivity activity = PianoScreen.launchSong(dir.getRoot(), "chord.mid", MidiBytes.file(1, 480,
                MidiBytes.track(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x00, 0xFF, 0x2F, 0x00),
                MidiBytes.track(0x00, 0xC0, 0x00, 0x83, 0x60, 0x90, 60, 100, 0x00, 0x90, 64, 100, 0x00, 0x90, 67, 100,
                        0xBC, 0x00, 0x80, 60, 64, 0x00, 0x80, 64, 64, 0x00, 0x80, 67, 64, 0x00, 0xFF, 0x2F, 0x00)));
        PianoView piano = (PianoView) activity.playerView;
        activity.playButton.performClick();
        // Playback must fill the ready-notes map and name the chord CMaj both on the view and on
        // the song_chords label. It must also leave some non-zero pixel in the notes surface's
        // bitmap.
        PianoScreen.waitFor(() -> piano.getReadyNotesHashLock() != null && !((java.util.Map<?, ?>) piano.getReadyNotesHashLock()).isEmpty());
        PianoScreen.waitFor(() -> "CMaj".equals(piano.chordText));
        TextView chords = activity.findViewById(com.soltevo.android.resources.R.id.song_chords);
        PianoScreen.waitFor(() -> "CMaj".equals(chords.getText().toString()));
        // Each frame is drawn into the canvas locked for it, so the notes view shows it.
        PianoScreen.waitFor(() -> {
            Bitmap notes = ((PianoScreen.BitmapHolder) MidiPlayerView.surfaceHolder).bitmap;
            int[] pixels = new int[notes.getWidth() * notes.getHeight()];
            notes.getPixels(pixels, 0, notes.getWidth(), 0, 0, notes.getWidth(), notes.getHeight());
            return java.util.Arrays.stream(pixels).anyMatch(p -> p != 0);
        });
    }

    @Test
    public void touchingAKeyPlaysItsNote() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created. The list is cleared after initialization, so only
        // players made by the touch count.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PianoActivity activity = withSong();
        PianoView piano = (PianoView) activity.playerView;
        PianoScreen.waitFor(() -> activity.initialized);
        players.clear();
        int x = piano.getWidth() / 2, y = piano.getHeight() - 10;
        piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        PianoScreen.waitFor(() -> players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void playWithNoSongLoadedDoesNothing() {
        PianoScreen.acceptLicence();
        PianoActivity activity = PianoScreen.launch();
        // togglePlayback with no song must not create a sequencer.
        assertEquals(null, activity.playerView.getMidiSequencer());
        activity.togglePlayback();
        assertEquals(null, activity.playerView.getMidiSequencer());
    }

    @Test
    public void anInfoDialogLeftWithBackLetsTheNextOneShow() {
        PianoScreen.acceptLicence();
        PianoActivity activity = PianoScreen.launch();
        // The first alert is cancelled as if with Back, and the looper is run. The second call
        // must then show its own message.
        activity.showAlert("Note", "first", activity);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        activity.showAlert("Note", "second", activity);
        assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstRunShowsAHint() {
        // Storing false for v1.4 and v1.2 and clearing the static helpShown flag makes this launch
        // show HELP_TIPS[0] and store false under firstTime.
        PianoScreen.prefs().edit().putBoolean("v1.4", false).putBoolean("v1.2", false).commit();
        SongLibrary.helpShown = false;
        PianoScreen.launch();
        Dialog hint = dialogTitled("Hint");
        assertEquals(SongLibrary.HELP_TIPS[0], shadowOf((AlertDialog) hint).getMessage().toString());
        assertFalse(PianoScreen.prefs().getBoolean("firstTime", true));
    }

    @Test
    public void screenOffStopsPlaybackAndLocksTheKeys() throws Exception {
        PianoActivity activity = withSong();
        MidiPlayer2 sequencer = activity.playerView.getMidiSequencer();
        activity.playButton.performClick();
        PianoScreen.waitFor(() -> sequencer.isPlaying());
        // keyLocked and screenOn are static and outlive this method, so the finally sends
        // SCREEN_ON to restore them even when an assertion fails.
        try {
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            PianoScreen.waitFor(() -> !sequencer.isPlaying());
            assertTrue(MidiPlayerView.keyLocked);
        } finally {
            activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            PianoScreen.waitFor(() -> !MidiPlayerView.keyLocked);
        }
        assertTrue(ScreenReceiver.screenOn);
    }

    @Test
    public void startedWithTheScreenOffItMakesNoPlayerAndPausesAndResumes() {
        PianoScreen.acceptLicence();
        // With screenOn false, setup must leave playerView null, and pause then resume must still
        // run. The finally puts the static flag back.
        ScreenReceiver.screenOn = false;
        try {
            ActivityController<PianoActivity> controller = Robolectric.buildActivity(PianoActivity.class).setup();
            assertEquals(null, controller.get().playerView);
            controller.pause().resume();
        } finally {
            ScreenReceiver.screenOn = true;
        }
    }
}
