/*
 * find runs a depth-first, pre-order search under the activity's content view and returns the
 * first ScrollView it reaches. top scrolls that view to 0,0 right away. It then installs a
 * one-shot pre-draw listener that repeats the reset once layout has run.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** Scrolls the first ScrollView of an activity's content back to the top. */
public final class ScrollTopReset {
    private ScrollTopReset() {}

    /**
     * Children are searched in index order, and a ScrollView is returned without looking inside
     * it. A null view or a tree with no ScrollView gives null.
     */
    private static ScrollView find(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void top(Activity activity) {
        ScrollView scroll = find(activity.findViewById(android.R.id.content));
        if (scroll == null) return;
        scroll.scrollTo(0, 0);
        // Reset once more right before the next draw, after layout has run.
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                ViewTreeObserver observer = scroll.getViewTreeObserver();
                // The listener removes itself so it runs only once. isAlive is checked because
                // removing a listener from a dead observer throws IllegalStateException.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                scroll.scrollTo(0, 0);
                // fullScroll(FOCUS_UP) moves to the top again and can also shift focus to the
                // topmost view.
                scroll.fullScroll(View.FOCUS_UP);
                // Returning true lets this draw go ahead.
                return true;
            }
        };
        scroll.getViewTreeObserver().addOnPreDrawListener(listener);
    }
}
