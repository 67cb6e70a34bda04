/*
 * Launches the piano activity through PianoScreen and writes one PNG of the whole window. The song
 * named by the song system property is opened if there is one; otherwise no song is given. The
 * decor view is drawn first. The bitmaps the three surface views last posted are then laid over it
 * at their window positions, and the play button is drawn again last. The player threads are
 * stopped once the file is written.
 */
package com.soltevo.android.pi.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.pi.lib.KeyboardRefreshView;
import com.soltevo.android.pi.lib.PianoSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher, as a device would, and writes what the screen shows to
 * target/piano-screen.png: mvn -B test -Dtest=PianoHost [-Dsong=/path/to/song.mid]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class PianoHost {

    @Test
    public void start() throws Exception {
        PianoScreen.acceptLicence();
        String song = System.getProperty("song");
        // Without the song property the app starts as from its launcher; with it, the file's URI
        // goes in a VIEW intent, the same path launchSong takes.
        Intent intent = song == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(song)));
        PianoActivity activity = PianoScreen.launch(intent);
        activity.playerView.drawFrameWithCache();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the shot covers the whole window
        // that the qualifiers set.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        // Each surface shows where its view sits, through the window; the play button stays on top.
        paint(canvas, activity.overlayView, PianoSurfaceView.surfaceHolder);
        paint(canvas, activity.playerView, MidiPlayerView.surfaceHolder);
        paint(canvas, activity.overlayRenderer, KeyboardRefreshView.surfaceHolder);
        int[] at = new int[2];
        activity.playButton.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        activity.playButton.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/piano-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PianoScreen.stop();
    }

    /**
     * Works only with holders that giveSurfaces installed, since the holder is cast to
     * BitmapHolder; its last posted bitmap is drawn unscaled at the view's window offset.
     */
    private static void paint(Canvas canvas, SurfaceView view, Object holder) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.drawBitmap(((PianoScreen.BitmapHolder) holder).bitmap, at[0], at[1], null);
    }
}
