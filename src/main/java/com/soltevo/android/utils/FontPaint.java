/*
 * Builds a Paint with a default-family typeface and a text size, and reports its height above the
 * baseline.
 */
package com.soltevo.android.utils;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class FontPaint {
    public Paint paint = new Paint();

    public static int STYLE_BOLD = 1;
    public static int STYLE_ITALIC = 2;
    public static int STYLE_BOLD_ITALIC = 3;
    /**
     * Typeface.BOLD is 1, the same value as STYLE_BOLD, so create(defaultStyle, size) gives a bold
     * face.
     */
    public static int defaultStyle = Typeface.BOLD;

    /**
     * Only STYLE_BOLD and STYLE_ITALIC pick a non-normal face. Any other value, including
     * STYLE_BOLD_ITALIC and defaultStyle, falls back to Typeface.NORMAL.
     */
    public static FontPaint create(int style, int size) {
        FontPaint pp = new FontPaint();
        if (style == STYLE_BOLD) {
            pp.paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (style == STYLE_ITALIC) {
            pp.paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } else {
            pp.paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        pp.paint.setTextSize(size);
        return pp;
    }

    public final int getHeight() {
        // top is negative above the baseline; a top of -23.7 yields 23 after abs and truncation.
        float a = paint.getFontMetrics().top;
        return (int) Math.abs(a);
    }

}
