/*
 * Static helpers that put the piano activity into a runnable state under Robolectric and drive it.
 * They mark the licence as accepted, give the platform media player a fixed song length, reset
 * process-wide stores, start the activity and swap its three SurfaceViews onto in-memory surfaces.
 * launch is the path tests take; it records the activity so that stop can end its player threads
 * afterwards. Tests wait through waitFor, which runs the main looper while the player's own
 * threads keep running in real time.
 */
package com.soltevo.android.pi.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltevo.android.midi.MidiBytes;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.pi.lib.KeyboardRefreshView;
import com.soltevo.android.pi.lib.PianoSurfaceView;
import com.soltevo.android.utils.FileDbHelper;
import com.soltevo.android.utils.StoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Drives the piano screen as the device would: a licence already accepted, the platform's MIDI
 * player, and surfaces for the three SurfaceViews, each drawing into a bitmap.
 */
public final class PianoScreen {

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The state after the licence and the privacy policy were accepted and the hints seen. */
    public static void acceptLicence() {
        // commit writes the keys synchronously, so the activity built next already sees them.
        prefs().edit().putBoolean("v1.4", false).putBoolean("v1.2", false).putBoolean("firstTime", false).commit();
    }

    /** Every song the platform player is handed lasts ten seconds. */
    public static void platformPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Runs the main looper until the condition holds; the player's own threads run meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second limit is real time, not the Robolectric clock. Each turn idles the looper,
        // then sleeps 20 ms so the player threads can run. The final idle runs whatever was posted
        // as the condition became true. It happens even when the condition held at once, which is
        // what waitFor(() -> true) relies on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The activity that launch last started; launch replaces it, so stop reaches only the newest
     * one.
     */
    private static PianoActivity current;

    /** The stores are kept for the life of the process; each test's app is a new one. */
    public static void freshStores() {
        StoreProvider.historyStore = null;
        try {
            // The FileDbHelper singleton is cleared by reflection, so the next getInstance builds
            // one on the new test's application rather than reusing one an earlier test created.
            Field instance = FileDbHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the player threads of the activity last started, so that none outlives its test. */
    public static void stop() {
        if (current != null && current.playerView != null) current.playerView.stopAll();
        current = null;
    }

    /** Starts the launcher activity, with the intent given, and waits until the song is loaded. */
    public static PianoActivity launch(Intent intent) {
        // The media player and the stores are set up before the activity is built, since its setup
        // may already load the song. giveSurfaces comes after ready, because BitmapHolder sizes
        // come from the laid-out views.
        platformPlayer();
        freshStores();
        PianoActivity activity = Robolectric.buildActivity(PianoActivity.class, intent).setup().get();
        current = activity;
        waitFor(() -> activity.ready);
        giveSurfaces(activity);
        return activity;
    }

    /** Writes a song and hands it over to the app, which starts with the licence accepted. */
    public static PianoActivity launchSong(File dir, String name, byte[] song) throws IOException {
        acceptLicence();
        String path = MidiBytes.write(dir, name, song);
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))));
    }

    public static PianoActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Hands each SurfaceView a surface of its size, drawn into a bitmap. */
    public static void giveSurfaces(PianoActivity activity) {
        MidiPlayerView player = activity.playerView;
        // Each holder is stored in its view class's static field before surfaceCreated is called,
        // so the view and PianoHost find the same holder; the idle at the end runs what the
        // callbacks posted.
        BitmapHolder keys = new BitmapHolder(activity.overlayView);
        PianoSurfaceView.surfaceHolder = keys;
        activity.overlayView.surfaceCreated(keys);
        BitmapHolder pressed = new BitmapHolder(activity.overlayRenderer);
        KeyboardRefreshView.surfaceHolder = pressed;
        activity.overlayRenderer.surfaceCreated(pressed);
        BitmapHolder notes = new BitmapHolder(player);
        MidiPlayerView.surfaceHolder = notes;
        player.surfaceCreated(notes);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A surface of its view's size: each lock hands out a new buffer holding the last frame, and
     * posting it makes it the bitmap shown.
     */
    public static final class BitmapHolder implements SurfaceHolder {
        public Bitmap bitmap;
        private Bitmap buffer;

        public BitmapHolder(SurfaceView view) {
            // A view not yet laid out has width or height 0, which Bitmap.createBitmap rejects, so
            // each side is at least 1.
            bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        }

        @Override public synchronized Canvas lockCanvas() {
            // The copy starts each frame from the last one posted, so partial redraws keep the
            // rest of the picture.
            buffer = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            return new Canvas(buffer);
        }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public Canvas lockHardwareCanvas() { return lockCanvas(); }
        /**
         * The canvas passed in is ignored: the buffer of the last lock becomes the shown bitmap,
         * and a lock that is never posted leaves the shown bitmap as it was.
         */
        @Override public synchronized void unlockCanvasAndPost(Canvas c) { bitmap = buffer; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        /**
         * Callbacks are dropped, so surfaceCreated reaches the views only through giveSurfaces.
         */
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
