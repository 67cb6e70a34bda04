/*
 * Paints the static keyboard layer. It draws the background, optional vertical guide lines, one
 * scaled slice of a keyboard image per row, key labels and black side margins. The constructor
 * decodes the keyboard image and the key bitmaps into static fields shared by all instances.
 * surfaceCreated and surfaceChanged build a CanvasDrawer and then call redraw, which locks the
 * canvas, points the drawer at it and runs drawKeys. Nothing is drawn until model and model.state
 * are set, and the picture changes only when redraw runs again.
 */
package com.soltevo.android.pi.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.utils.AppResources.PianoResources;
import com.soltevo.android.utils.CanvasDrawer;

public class PianoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "com.soltevo.android.pi.lib.d";
    protected boolean surfaceReady = false;
    /**
     * Static and reassigned by each constructor, so redraw uses the holder of the most recently
     * built instance.
     */
    public static SurfaceHolder surfaceHolder;
    /**
     * The decoded bitmaps are static, so they outlive any one view and are loaded only while still
     * null.
     */
    public static Bitmap keyboardBitmap;
    public static Bitmap blackKeyR1Bitmap,
        blackKeyB3Bitmap,
        blackKeyB6Bitmap,
        blackKeyB8Bitmap,
        blackKeyB10Bitmap;
    public static Bitmap whiteKeyB5sBitmap,
            whiteKeyB7sBitmap,
        whiteKeyB0sBitmap,
        whiteKeyB2sBitmap,
        whiteKeyB4sBitmap,
        whiteKeyB9sBitmap,
        whiteKeyB11sBitmap,
        whiteKeyB0fsBitmap;


    public CanvasDrawer drawer;

    public PianoView model = null;

    /**
     * drawKeys treats keySpacing as the number of octaves in the keyboard image, dividing its
     * width into keySpacing * 7 + 1 white keys.
     */
    public int textSize, keySpacing;
    public int semitonesPerOctave;
    protected int whiteKeysPerOctave;


    public Activity activity;
    protected int keyWidth;


    public PianoSurfaceView(Activity activity) {
        super(activity);
        this.textSize = DebugFlags.keyTextSize;
        this.keySpacing = PianoConfig.DEFAULT_OCTAVE_SPAN;
        this.activity=activity;
        semitonesPerOctave= PianoConfig.DEFAULT_KEYS_PER_OCTAVE;
        whiteKeysPerOctave=7;
        surfaceHolder = getHolder();
        // callback
        surfaceHolder.addCallback(this);

        setFocusable(true);
        if(keyboardBitmap==null)
            keyboardBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.piano7);
        if(blackKeyR1Bitmap==null)
            blackKeyR1Bitmap = BitmapFactory.decodeResource(getResources(), PianoResources.black_key_pressed_r1);
        if(blackKeyB3Bitmap==null)
            blackKeyB3Bitmap = BitmapFactory.decodeResource(getResources(), PianoResources.black_key_pressed_b3);
        if(blackKeyB6Bitmap==null)
            blackKeyB6Bitmap = BitmapFactory.decodeResource(getResources(), PianoResources.black_key_pressed_b6);
        if(blackKeyB8Bitmap==null)
            blackKeyB8Bitmap = BitmapFactory.decodeResource(getResources(), PianoResources.black_key_pressed_b8);
        if(blackKeyB10Bitmap==null)
            blackKeyB10Bitmap = BitmapFactory.decodeResource(getResources(), PianoResources.black_key_pressed_b10);

        if(whiteKeyB5sBitmap==null)
            whiteKeyB5sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b5s);
        if(whiteKeyB7sBitmap==null)
            whiteKeyB7sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b7s);
        if(whiteKeyB9sBitmap==null)
            whiteKeyB9sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b9s);
        if(whiteKeyB0sBitmap==null)
            whiteKeyB0sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b0s);
        if(whiteKeyB2sBitmap==null)
            whiteKeyB2sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b2s);
        if(whiteKeyB4sBitmap==null)
            whiteKeyB4sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b4s);
        if(whiteKeyB11sBitmap==null)
            whiteKeyB11sBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b11s);
        if(whiteKeyB0fsBitmap==null)
            whiteKeyB0fsBitmap = BitmapFactory.decodeResource(getResources(), PianoResources.white_key_pressed_b0fs);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // createDrawer uses the holder passed in, while redraw uses the static surfaceHolder.
        createDrawer( holder);
        redraw();
    }

    private void createDrawer(SurfaceHolder holder) {
        if ( (!surfaceReady) || (holder == null)) return;
        Canvas c = null;
        try {
            c =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks ?            // Accelerated only on Android O and above
                    holder.lockHardwareCanvas() : holder.lockCanvas();
            if (c != null) {
                drawer = new CanvasDrawer(c, textSize);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        } finally {
            if (c != null) {
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    public final void redraw() {
        if ( (!surfaceReady) || (drawer == null) || (surfaceHolder==null)) return;

        Canvas c = null;
        try {
            c =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.useHardwareLocks ?            // Accelerated only on Android O and above
                    surfaceHolder.lockHardwareCanvas() : surfaceHolder.lockCanvas();
            synchronized (surfaceHolder) {
                if (c != null) {
                    // The drawer's canvas is replaced on every redraw, because a locked canvas is
                    // valid only until it is unlocked and posted.
                    drawer.canvas = c;
                    drawKeys(c);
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
        }
    }

    private void drawKeys(Canvas c) {
        int ww;
        int owx;
        int rootIndex, octave;

        if((model==null)||(model.state==null))
            return;

        // Painted first so that lines, key images and labels land on top of it.
        drawBackground();

        if (PianoPreferences.isShowVertLines(activity)) {
            // One line per visible key, stepping keyWidth pixels right from leftMargin.
            for (int i = 0; i < model.state.visibleKeyCount; i++) {
                drawer.setColor(Color.parseColor(AppConfig.PALE_GRAY_COLOR));
                drawer.drawLine(
                        model.state.leftMargin + i * model.state.keyWidth,
                        model.state.leftMargin + i * model.state.keyWidth,
                        model.viewWidth);
            }
        }

        rootIndex = model.state.rootNote;
        // Reduced to the root's pitch class, then turned into its white key index, which shifts
        // where the crop starts within the octave.
        rootIndex = rootIndex % (semitonesPerOctave);;
        rootIndex=NoteKeyboard.semitoneToWhiteIndex(rootIndex);

        // octaves are counted from note 24
        octave = (model.state.rootNote-24) / (semitonesPerOctave);
        // With keySpacing 3 and an image 1100 pixels wide, ww is 1100 / 22 = 50, the width of one
        // white key in image pixels.
        owx = keyboardBitmap.getWidth();
        ww = owx / (keySpacing * whiteKeysPerOctave + 1); // note: 7 on piano7 assets
        this.keyWidth=ww;

        // Source and destination rectangles for each keyboard row
        int numOctaves=model.state.rowCount;
        Rect oktRect = null;
        Rect otRect;

        // Each row's image slice is noctr white keys wide. With 2 visible octaves, 2 rows and
        // keySpacing 3 it is (2 / 2) * 3 = 3. A single row gets one key more, so 2 octaves on 1
        // row gives 6 + 1 = 7.
        int noctr = (int)((model.state.visibleOctaves / ((float) numOctaves)) * keySpacing);
        if(numOctaves==1)
            noctr++;


        for(int n = 0; n < numOctaves; n++) {
            // The source slice starts octave * keySpacing keys in, plus the root's white index,
            // plus noctr keys for each earlier row, and is noctr keys wide. With ww 50, octave 1,
            // keySpacing 3, noctr 3, rootIndex 0 and n 1, it covers x 300 to 450.
            oktRect = new Rect( ww * (octave * keySpacing + n * noctr + rootIndex), 0,
               ww * (octave * keySpacing + n * noctr + rootIndex) + ww * noctr,
                keyboardBitmap.getHeight());

            // rows are stacked from the bottom up
            int row = numOctaves - n;
            // Each destination band is gapHeight tall. With two rows, n 0 maps to row 2, from 2 *
            // keyMargin + gapHeight to 2 * keyMargin + 2 * gapHeight, and n 1 maps to row 1, so
            // the first slice lands lowest.
            otRect = new Rect(model.state.leftMargin,
                    row*model.state.keyMargin+(row-1)*model.state.gapHeight,
                    model.viewWidth-model.state.leftMargin,
                    row*model.state.keyMargin+row*model.state.gapHeight);

            // drawBitmap scales the source slice to fill the destination band, stretching it
            // across the width between the margins.
            c.drawBitmap(keyboardBitmap, oktRect, otRect, null);
        }

        // Labels come after the key images so the images do not cover them.
        model.state.drawKeyLabels(drawer);

        drawer.setColor(Color.BLACK);   // To cover key overdraws

        // The left strip runs from 0 to leftMargin, then the matching right strip follows, both at
        // full view height.
        drawer.fillRect(0, model.state.leftMargin, model.viewHeight);
            drawer.fillRect(model.viewWidth - model.state.leftMargin, model.viewWidth, model.viewHeight);
    }


    private void drawBackground() {
        drawer.setColor(Color.parseColor(AppConfig.LIGHT_GRAY_COLOR));
        drawer.fillRect( 0, model.viewWidth, model.viewHeight);
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        new StringBuilder("surfaceChanged: ").append(format).append("(").append(width).append("x").append(height).append(")");

        // Now we can create the Canvas object.
        createDrawer(holder);
        // Redrawn after every size or format change, using the drawer that createDrawer has just
        // rebuilt when a canvas could be locked.
        redraw();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }


}
