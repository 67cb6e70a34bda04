/*
 * Draws a transparent overlay on its own surface, on top of the keyboard's pressed state. When the
 * surface is created, createDrawer locks a canvas once to build the CanvasDrawer. startLoop then
 * starts a thread, but only if assisted mode is on, and its runLoop calls drawFrame(true) every
 * 100 ms to wipe the surface back to transparent. drawFrame(false) also renders keyboard.state
 * through renderTo: pressed white and black keys and key labels, plus the chord text and
 * background when showRightText is set. The volatile stopped flag ends the loop, and lock is the
 * monitor the thread notifies as it finishes.
 */
package com.soltevo.android.pi.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.utils.CanvasDrawer;

public class KeyboardRefreshView extends SurfaceView implements
        SurfaceHolder.Callback {
    public static final String TAG = "com.soltevo.android.pi.lib.e";
    /**
     * Static, so each new instance replaces it with its own holder, and every instance then locks
     * and posts through the latest one.
     */
    public static SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;

    public CanvasDrawer drawer;
    public Thread timerThread;
    public PianoView keyboard = null;
    private boolean busy = false;

    /**
     * Starts true so the first startLoop call passes its guard; volatile so the loop thread sees a
     * stop written from another thread.
     */
    public volatile boolean stopped =true;
    public Object lock=new Object();
    private  String text="";

    public int textSize;

    private Activity activity;

    public KeyboardRefreshView(Activity activity) {
        super(activity);
        this.textSize = DebugFlags.keyTextSize;
        this.activity=activity;
        surfaceHolder = getHolder();
        // callback
        surfaceHolder.addCallback(this);
        setFocusable(true);
    }
    /*
    Clears the overlay every 100 ms until the loop is stopped
     */
    public final void runLoop() {
        while (!stopped) {
            // Passing true only clears the surface, so pressed keys are never drawn from this
            // loop.
            drawFrame(true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                new StringBuilder("InterruptedException: ").append(e.getMessage());
            } catch (Exception e) {
                new StringBuilder("Exception: ").append(e.getMessage());
            }
        }
    };

    /*
    start the processing thread and start looping if assisted mode enabled
     */
    public final void startLoop() {
        // Returns if a loop is already active (stopped false) or assisted mode is off. This keeps
        // surfaceCreated() from starting a second thread.
        if (!stopped || !PianoConfig.assistedModeEnabled ) return;

        // Set before the thread starts so that a second call made meanwhile returns at the guard.
        stopped =false;
        timerThread = new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    runLoop();
                    // runLoop returns only after stopped is true, so the wait is skipped and
                    // notifyAll wakes any thread waiting on lock.
                    synchronized (lock) {
                        while (!stopped) {
                            lock.wait();
                        }
                        lock.notifyAll();
                    }
                } catch (Exception e) {
                    new StringBuilder("Keyboard Time listener interrupted: ").append(e.getMessage());
                }
            }
        });
        timerThread.start();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Must come before createDrawer, which returns at once while surfaceReady is false.
        surfaceReady = true;
        createDrawer();
        startLoop();
    }

    private void createDrawer() {
        if ( (!surfaceReady) || (surfaceHolder == null)) return;

        Canvas c = null;
        try {
            c =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks ?            // Accelerated only on Android O and above
                 surfaceHolder.lockHardwareCanvas() : surfaceHolder.lockCanvas();
            synchronized (surfaceHolder) {
                if (c != null) {
                    // The canvas is only borrowed here; drawFrame swaps in each newly locked
                    // canvas before drawing.
                    drawer = new CanvasDrawer(c, this.textSize);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        } finally {
            if (c != null) {
                // Unlocked in finally so the surface is posted and released even if drawing
                // throws.
                surfaceHolder.unlockCanvasAndPost(c);
            }
            busy = false;
        }
    }

    public void drawFrame(boolean nodraw) {
        // Does nothing until surfaceCreated has run and a drawer exists.
        if ( (!surfaceReady) || (drawer == null) || (surfaceHolder==null)) return;
        Canvas c = null;
        try {
            c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks ?            // Accelerated only on Android O and above
                    surfaceHolder.lockHardwareCanvas() : surfaceHolder.lockCanvas();
            synchronized (surfaceHolder) {
                if (c != null) {
                       drawer.canvas = c;
                       // CLEAR mode zeroes every pixel, so the overlay is see-through wherever
                       // nothing is drawn afterwards.
                       c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if(!nodraw)
                        drawCurrent();
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        } finally {
            if (c != null) {
                surfaceHolder.unlockCanvasAndPost(c);
            }
            busy = false;
        }
    }

    private void drawCurrent() {
        renderTo(drawer);
    }

    private void renderTo(CanvasDrawer d) {
        // White keys come first so the black key images are painted over them.
        keyboard.state.drawPressedWhiteKeys(d);
        keyboard.state.drawPressedBlackKeys(d);
        if(keyboard.pianoActivity.showRightText) {
            // The chord notation and background are refreshed only while pianoActivity's surface is
            // ready.
            this.keyboard.userChordText = this.keyboard.state.getUserChordNotation();
            keyboard.state.paintBackground(d);
        }
        this.keyboard.state.drawKeyLabels(d);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        new StringBuilder("surfaceChanged: ").append(format).append("(").append(width).append("x").append(height).append(")");
        // Now we can create the Canvas object.
        createDrawer();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
