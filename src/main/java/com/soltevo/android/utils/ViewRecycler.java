/*
 * Walks a view tree depth first and clears the callback of each view's background, so the drawable
 * no longer refers back to its view.
 */
package com.soltevo.android.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Releases the backgrounds of a view tree when its activity is destroyed.
 */
public final class ViewRecycler {

    public static void recycle(View view) {
        if (view == null) return;
        if (view.getBackground() != null) view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) recycle(group.getChildAt(i));
        }
    }
}
