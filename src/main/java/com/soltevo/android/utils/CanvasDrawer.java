/*
 * Thin drawing helper over one Canvas and one shared Paint. setColor and setFont change that
 * Paint, and each draw call sets the style or alignment it needs, so colour and text size carry
 * over between calls. fillRect, drawCenteredText and drawRoundRect swallow drawing exceptions;
 * drawString and drawLine let them through.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

public class CanvasDrawer {

    public Paint paint = new Paint();
    public Canvas canvas;
    public static final String TAG = "m";
    public static int textAnchorX;
    public static int textAnchorY;
    public static int valueF;
    public static int valueG;
    public static int valueH;
    public static int valueI;

    public CanvasDrawer(Canvas canvas, int textSize) {
        this.canvas = canvas;
        paint.setTextSize(textSize);

    }

    public final void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * The rectangle is anchored at y 0: fillRect(10, 20, 30) covers x 10 to 30 and y 0 to 30.
     */
    public final void fillRect(int x, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        try {
            canvas.drawRect(x, 0, x + width, height + 0, paint);
        } catch (Exception e) {
            // drawing failures are ignored
        }
    }

    public final void drawString(String text, int x, int y) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
    }

    public final void drawCenteredText(String text, int x, int y) {
        try {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, x, y, paint);
        } catch (Exception ex) {
            // drawing failures are ignored
        }
    }

    /**
     * Starts at (startX, 0) and uses whatever style the last call left on the Paint.
     */
    public final void drawLine(int startX, int stopX, int stopY) {
        canvas.drawLine(startX, 0, stopX, stopY, paint);
    }

    public final void setFont(FontPaint fontPaint) {
        // Copies only the text size; the typeface in fontPaint is not carried over.
        paint.setTextSize(fontPaint.paint.getTextSize());
    }


    public final void drawRoundRect(int x, int y, int width, int height, float rx, float ry) {
        try {
            // Leaves the Paint in STROKE; fillRect and the text calls set FILL again.
            paint.setStyle(Paint.Style.STROKE);
            RectF a = new RectF();
            a.set(x, y, x + width, y + height);
            canvas.drawRoundRect(a, rx, ry, paint);
        } catch (Exception e) {
            // drawing failures are ignored
        }
    }

    /**
     * Always converts a fixed 48 dp: at density 2.0 that is 96 px, truncated to an int.
     */
    public static int dipToPixels(Context context) {
        float dip = 48;
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return px;
    }


}
