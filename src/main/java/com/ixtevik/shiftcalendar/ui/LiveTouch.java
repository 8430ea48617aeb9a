/*
 * Gives a view pressed-state feedback by taking over its touch handling. On press it plays a
 * key-tap haptic, shrinks the view slightly and swaps in the pressed background. While the finger
 * moves, the look follows whether it is inside the view's bounds. On release the view is restored,
 * and the callback runs only if the finger lifts inside. A cancel restores the view without
 * running the callback. Each background change builds a new rounded GradientDrawable.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class LiveTouch {
    private LiveTouch() {}

    /**
     * Converts dp to pixels using the screen density, for example 14 dp at density 2.75 gives
     * 38.5, rounded to 39.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable bg(Activity activity, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radiusDp));
        return drawable;
    }

    public static void bind(Activity activity, View target, int normalColor, int pressedColor, float radiusDp, Runnable onClick) {
        target.setClickable(true);
        target.setFocusable(true);
        target.setBackground(bg(activity, normalColor, radiusDp));
        // Every branch returns true, so the view consumes the whole gesture and its click is fired
        // here by hand.
        target.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    view.animate().cancel();
                    view.animate().scaleX(0.985f).scaleY(0.985f).setDuration(70).start();
                    view.setBackground(bg(activity, pressedColor, radiusDp));
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Bounds are tested in the view's own coordinates; a point exactly at the
                    // width or height counts as outside.
                    boolean inside = event.getX() >= 0 && event.getY() >= 0
                            && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                    view.setBackground(bg(activity, inside ? pressedColor : normalColor, radiusDp));
                    view.setScaleX(inside ? 0.985f : 1f);
                    view.setScaleY(inside ? 0.985f : 1f);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    boolean inside = event.getX() >= 0 && event.getY() >= 0
                            && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                    // Restoring the scale and background happens before the inside check, so the
                    // normal look comes back whether or not the click fires.
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    view.setBackground(bg(activity, normalColor, radiusDp));
                    if (inside) {
                        // performClick triggers any attached OnClickListener and the accessibility
                        // click event, and the supplied callback then runs as well.
                        view.performClick();
                        onClick.run();
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    view.setBackground(bg(activity, normalColor, radiusDp));
                    return true;
            }
            return true;
        });
    }
}
