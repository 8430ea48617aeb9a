/*
 * Styles plain Android views in place from a set of colours that can be changed: cards, toolbars
 * and buttons get rounded shape drawables sized in dp. applyTheme overwrites the static colours,
 * so only views styled after it use the new palette. Views styled earlier keep their colours. Each
 * attachNav call creates one instance that owns that nav bar plus a selected index and a hovered
 * index. onTouch updates these indices from a finger sliding across the bar, and paint redraws
 * every nav button from them.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared visual and interaction styling for cards, toolbars, buttons and the
 * bottom navigation bar, built from plain Android views with shape and
 * pressed-state drawables.
 */
public final class DesignPolish implements View.OnTouchListener {
    /**
     * These are defaults used until applyTheme replaces them; they are read at styling time, not
     * cached.
     */
    private static int NAVY = 0xFF203A63;
    private static int DEEP = 0xFF122541;
    private static int BLUE = 0xFF355D93;
    private static int TEAL = 0xFF108B86;
    private static int INK = 0xFF182B45;
    private static int MUTED = 0xFF63758D;
    private static int SOFT = 0xFFEDF3FB;
    private static int BORDER = 0xFFDCE5ED;
    private static int WHITE = 0xFFFFFFFF;

    /**
     * Maps palette roles onto the static colours; BLUE and TEAL both take the secondary colour,
     * and the card colour becomes WHITE.
     */
    static void applyTheme(AppTheme.Palette palette) {
        NAVY = palette.primary;
        DEEP = palette.primaryDark;
        BLUE = palette.secondary;
        TEAL = palette.secondary;
        INK = palette.text;
        MUTED = palette.muted;
        SOFT = palette.surfaceAlt;
        BORDER = palette.border;
        WHITE = palette.card;
    }

    private final LinearLayout nav;
    /**
     * selected is the committed nav index, starting at the first child; hover is the child under
     * the finger during a drag and is -1 when no drag is active.
     */
    private int selected = 0;
    private int hover = -1;

    private DesignPolish(LinearLayout nav) { this.nav = nav; }

    /**
     * Rounds to the nearest pixel; for example, 18dp at density 2.75 is 49.5, which becomes 50.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke argument of 0 skips the border; any other value draws a 1dp border in that colour.
     */
    private static GradientDrawable shape(Context c, int color, int radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    /** Blends two colours, taking {@code pctA} percent of {@code a}. */
    private static int mix(int a, int b, int pctA) {
        // The percentage is clamped to 0..100, channels use integer division and alpha is dropped,
        // so the result is opaque. For example, red 200 at 42% mixed with 100 gives
        // (8400+5800)/100 = 142.
        pctA = Math.max(0, Math.min(100, pctA));
        int pctB = 100 - pctA;
        return Color.rgb((Color.red(a)*pctA + Color.red(b)*pctB)/100,
                (Color.green(a)*pctA + Color.green(b)*pctB)/100,
                (Color.blue(a)*pctA + Color.blue(b)*pctB)/100);
    }

    public static void card(LinearLayout root) {
        Context c = root.getContext();
        root.setBackground(shape(c, WHITE, 22, BORDER));
        root.setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 16));
        root.setElevation(dp(c, 2));
    }

    public static void toolbar(LinearLayout root) {
        Context c = root.getContext();
        // Left-to-right gradient from DEEP through NAVY to a blend of 42% BLUE and 58% NAVY.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{DEEP, NAVY, mix(BLUE, NAVY, 42)}));
        root.setPadding(dp(c, 12), dp(c, 5), dp(c, 16), dp(c, 5));
        // Only a TextView in first position counts as the title. Its text is replaced by a fixed
        // title when it contains a particular word, and other children are left alone.
        if (root.getChildCount() > 0 && root.getChildAt(0) instanceof TextView) {
            TextView title = (TextView) root.getChildAt(0);
            if (title.getText().toString().contains("نوبت")) title.setText("تقویم شیفت");
            title.setLetterSpacing(0.01f);
        }
    }

    public static void button(Button button, boolean text) {
        Context c = button.getContext();
        // The text flag picks the light outlined style (SOFT fill, NAVY text, border) instead of
        // the solid NAVY fill with white text.
        int fill = text ? SOFT : NAVY;
        int pressed = text ? mix(BLUE, SOFT, 18) : BLUE;
        StateListDrawable s = new StateListDrawable();
        // The pressed entry must come before the empty state set, because StateListDrawable uses
        // the first match and an empty set matches every state.
        s.addState(new int[]{android.R.attr.state_pressed},
                shape(c, pressed, 15, text ? mix(BLUE, BORDER, 38) : 0));
        s.addState(new int[]{}, shape(c, fill, 15, text ? BORDER : 0));
        // The tint is cleared so the state-list colours show instead of a theme tint.
        button.setBackgroundTintList(null);
        button.setBackground(s);
        button.setTextColor(text ? NAVY : WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinHeight(dp(c, 48));
        // Shrinks to 97% on press and restores on release or cancel; returning false leaves the
        // event to the button, so its click and pressed drawable still work.
        button.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                v.animate().scaleX(.97f).scaleY(.97f).setDuration(100).start();
            else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                v.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
            return false;
        });
    }

    public static void attachNav(LinearLayout nav) {
        DesignPolish p = new DesignPolish(nav);
        Context c = nav.getContext();
        nav.setBackground(shape(c, WHITE, 19, BORDER));
        nav.setPadding(dp(c, 5), dp(c, 8), dp(c, 5), dp(c, 9));
        nav.setElevation(dp(c, 11));
        nav.setClipChildren(false);
        nav.setClipToPadding(false);
        String[] labels = {"▦\nتقویم","◷\nچهارشیفت","▤\nکارکرد","▥\nنمودار","✦\nامکانات"};
        // Only Button children are restyled, but labels are chosen by child index, so a non-button
        // child still uses up a label slot, and buttons past the fifth keep their own text.
        for (int i = 0; i < nav.getChildCount(); i++) {
            View ch = nav.getChildAt(i);
            if (ch instanceof Button) {
                Button b = (Button) ch;
                b.setText(i < labels.length ? labels[i] : b.getText());
                b.setTextSize(11);
                b.setMinHeight(dp(c, 62));
                b.setMinWidth(0);
                b.setAllCaps(false);
                b.setPadding(dp(c, 1), dp(c, 4), dp(c, 1), dp(c, 4));
                // The cast requires each button to carry LinearLayout.LayoutParams.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
                lp.height = dp(c, 64); lp.setMargins(dp(c, 2), 0, dp(c, 2), 0);
                b.setLayoutParams(lp);
                b.setBackgroundTintList(null);
                // One listener is shared by all buttons, which lets a drag that starts on one
                // button move the highlight to another.
                b.setOnTouchListener(p);
            }
        }
        // The first paint is not animated and highlights index 0, the default selection.
        p.paint(false);
    }

    /** Index of the nav child under a raw screen point, or -1 when outside the bar (with 18dp vertical slop). */
    private int location(float x, float y) {
        int[] loc = new int[2];
        nav.getLocationOnScreen(loc);
        // For example, with the bar top at 1500px, height 180px and density 3, y passes from 1446
        // to 1734. Inside that band only x is tested, and a point in a margin gap between children
        // returns -1.
        if (y < loc[1] - dp(nav.getContext(), 18) || y > loc[1] + nav.getHeight() + dp(nav.getContext(), 18)) return -1;
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            child.getLocationOnScreen(loc);
            if (x >= loc[0] && x < loc[0] + child.getWidth()) return i;
        }
        return -1;
    }

    /** Highlights the hovered item while dragging, otherwise the selected one. */
    private void paint(boolean animate) {
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (!(nav.getChildAt(i) instanceof Button)) continue;
            Button b = (Button) nav.getChildAt(i);
            // During a drag only the hovered item is shown, in TEAL, hiding the selected
            // highlight. Otherwise the selected item is NAVY. An active item is bold with white
            // text, raised 3dp and scaled to 103%.
            boolean active = hover >= 0 ? i == hover : i == selected;
            int bg = active ? (hover >= 0 ? TEAL : NAVY) : WHITE;
            b.setBackgroundTintList(null);
            b.setBackground(shape(nav.getContext(), bg, 14, 0));
            b.setTextColor(active ? WHITE : MUTED);
            b.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            b.setElevation(dp(nav.getContext(), active ? 3 : 0));
            // Without animation the scale is set directly, so the bar starts in its final state.
            if (animate) b.animate().scaleX(active ? 1.03f : 1f).scaleY(active ? 1.03f : 1f).setDuration(110).start();
            else { b.setScaleX(active ? 1.03f : 1f); b.setScaleY(active ? 1.03f : 1f); }
        }
    }

    @Override public boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Hover starts at the pressed child. Disallowing intercept keeps a scrolling parent
            // from taking over the drag.
            hover = nav.indexOfChild(v);
            nav.requestDisallowInterceptTouchEvent(true);
            paint(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Raw screen coordinates are used because events keep going to the first pressed
            // button while the finger moves over others.
            int next = location(e.getRawX(), e.getRawY());
            if (next != hover) { hover = next; paint(true); }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Release selects the item under the finger, which may differ from the one first
            // pressed, then fires that child's click. A release outside the bar only clears the
            // hover and keeps the old selection.
            int target = location(e.getRawX(), e.getRawY());
            hover = -1;
            if (target >= 0) {
                selected = target;
                paint(true);
                nav.getChildAt(target).performClick();
            } else paint(true);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) { hover = -1; paint(true); return true; }
        // Every action is consumed, so the buttons never handle touches themselves, and clicks
        // come only from performClick.
        return true;
    }
}
