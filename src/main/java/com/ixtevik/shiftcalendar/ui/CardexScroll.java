/*
 * Rebuilds a cardex activity's layout so the selector row, the records title and the records list
 * all scroll together in one ScrollView, rather than only the list scrolling. apply reads three
 * private view fields from the activity by reflection. It walks up from the selected button to
 * find the selector and its enclosing shell, detaches the three views, and reattaches them inside
 * a new tagged ScrollView that takes the shell's remaining height. Any unexpected view structure
 * makes it return without changes, and exceptions are logged.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class CardexScroll {
    private static final String TAG = "ixtevik_cardex_full_scroll";

    private CardexScroll() {
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 24dp becomes 66px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static Object field(Activity activity, String name) throws Exception {
        // getDeclaredField finds only fields declared on the activity's concrete class. A missing
        // name throws, and the exception is caught in apply.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    public static void apply(Activity activity) {
        try {
            View selected = (View) field(activity, "selectedButton");
            TextView title = (TextView) field(activity, "recordsTitle");
            LinearLayout records = (LinearLayout) field(activity, "records");
            if (selected == null || title == null || records == null) return;

            ViewParent selectedParent = selected.getParent();
            if (!(selectedParent instanceof LinearLayout)) return;
            LinearLayout selector = (LinearLayout) selectedParent;
            ViewParent shellParent = selector.getParent();
            if (!(shellParent instanceof LinearLayout)) return;
            LinearLayout shell = (LinearLayout) shellParent;
            // A shell child carrying TAG means apply already ran on this shell, so repeated calls
            // leave the layout as it is.
            for (int i = 0; i < shell.getChildCount(); i++) {
                if (TAG.equals(shell.getChildAt(i).getTag())) return;
            }

            ViewParent recordsParent = records.getParent();
            if (!(recordsParent instanceof ScrollView)) return;
            ScrollView oldScroll = (ScrollView) recordsParent;

            // The selector and title layout params are copied before the views are detached, so
            // their margins, gravity and weight carry over into the new container.
            LinearLayout.LayoutParams sectionStretch;
            ViewGroup.LayoutParams selectorOldLp = selector.getLayoutParams();
            if (selectorOldLp instanceof LinearLayout.LayoutParams) {
                sectionStretch = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) selectorOldLp);
            } else {
                sectionStretch = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }

            LinearLayout.LayoutParams titleStretch;
            ViewGroup.LayoutParams titleOldLp = title.getLayoutParams();
            if (titleOldLp instanceof LinearLayout.LayoutParams) {
                titleStretch = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) titleOldLp);
            } else {
                titleStretch = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }

            // Each view has to leave its current parent before it is added to content, because
            // addView rejects a view that still has a parent.
            oldScroll.removeView(records);
            shell.removeView(oldScroll);
            shell.removeView(title);
            shell.removeView(selector);

            ScrollView fullScroll = new ScrollView(activity);
            fullScroll.setTag(TAG);
            fullScroll.setFillViewport(false);
            fullScroll.setClipToPadding(false);
            fullScroll.setVerticalScrollBarEnabled(true);
            fullScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            fullScroll.setNestedScrollingEnabled(true);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // Content is laid out right to left, with 24dp of padding below the last record.
            content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            content.setPadding(0, 0, 0, dp(activity, 24));
            fullScroll.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            content.addView(selector, sectionStretch);
            content.addView(title, titleStretch);
            content.addView(records, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // A height of 0 with weight 1 makes the new scroll view fill whatever height the
            // shell's other children leave.
            shell.addView(fullScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));
            shell.requestLayout();
            // A second layout request is posted so it runs after the current layout pass.
            fullScroll.post(() -> {
                content.requestLayout();
                fullScroll.requestLayout();
            });
        } catch (Exception error) {
            Log.e("IXTEVIK_CARDEX", "Full scroll", error);
        }
    }
}
