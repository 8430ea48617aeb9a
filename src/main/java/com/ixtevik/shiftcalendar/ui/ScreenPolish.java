/*
 * Post-processes screens that were already inflated, where the root LinearLayout holds a header at
 * index 0 and a ScrollView at index 1 that wraps a content LinearLayout. widget passes that
 * content to WidgetEditor. tools removes rows whose title matches an exact list. settings uses an
 * intent extra to turn one settings screen into either a general screen or a template-management
 * screen, then renames its header.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Adjusts prebuilt screens by removing, relabelling or extending their rows. */
public final class ScreenPolish {
    private ScreenPolish() {}

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Requires the fixed root structure with no checks: any other tree makes a cast throw
     * ClassCastException. The root must also have been created with an Activity context.
     */
    public static void widget(LinearLayout root) {
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        LinearLayout page = (LinearLayout) scroll.getChildAt(0);
        WidgetEditor.build((Activity) root.getContext(), page);
    }

    public static void tools(LinearLayout root) {
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        // Walks backward so that removeViewAt(i) shifts only children that have already been
        // visited.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            // Only non-empty LinearLayout rows whose first child is a TextView are tested, and
            // that TextView's text is the row title.
            if (!(child instanceof LinearLayout) || ((LinearLayout) child).getChildCount() == 0) continue;
            LinearLayout row = (LinearLayout) child;
            if (!(row.getChildAt(0) instanceof TextView)) continue;
            String title = ((TextView) row.getChildAt(0)).getText().toString();
            // The match is on exact equality, so a title with extra spaces or a different spelling
            // survives.
            if (title.equals("تقویم چهارشیفت")
                    || title.equals("نمودار شیفت")
                    || title.equals("یادآوری شروع شیفت")
                    || title.equals("هم‌شیفت‌ها و همکاران")
                    || title.equals("پشتیبان‌گیری و بازیابی")) content.removeViewAt(i);
        }
    }

    public static void settings(LinearLayout root) {
        // Unlike widget and tools, this returns quietly when the tree does not have the expected
        // shape.
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        if (scroll.getChildCount() < 1 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        // A missing extra means template-management mode.
        boolean general = ((Activity) root.getContext()).getIntent()
                .getBooleanExtra("ixtevik_general_settings", false);
        // Each TextView child is treated as a section header. A header that is dropped takes the
        // sibling that follows it with it. Removing i + 1 before i keeps index i valid.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            String title = ((TextView) child).getText().toString();
            boolean template = title.equals("الگوی شیفت");
            boolean normal = title.contains("تعریف نوبت")
                    || title.equals("به‌روزرسانی") || title.equals("درباره");
            // Headers in the normal set are dropped in both modes. In general mode everything else
            // stays except the template header. In the other mode only the template header stays,
            // because it is removed when !general && !template holds, which excludes it.
            if ((general && template) || normal
                    || (!general && !template)) {
                if (i + 1 < content.getChildCount())
                    content.removeViewAt(i + 1);
                content.removeViewAt(i);
            }
        }
        // In general mode, every Button whose text contains the given substring is removed from
        // each LinearLayout row. The walk runs backward within the row for the same index reason
        // as above.
        if (general) for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            for (int j = row.getChildCount() - 1; j >= 0; j--)
                if (row.getChildAt(j) instanceof Button
                        && ((Button) row.getChildAt(j)).getText().toString()
                        .contains("ویجت")) row.removeViewAt(j);
        }
        // CompanyPlans is attached only in template-management mode.
        if (!general) CompanyPlans.attach((Activity) root.getContext());
        // The header title changes only when child 0 is a LinearLayout whose first child is a
        // TextView.
        if (root.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) root.getChildAt(0);
            if (header.getChildCount() > 0 && header.getChildAt(0) instanceof TextView)
                ((TextView) header.getChildAt(0)).setText(general ? "تنظیمات عمومی" : "مدیریت الگوها");
        }
    }
}
