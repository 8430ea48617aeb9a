/*
 * Decorates a month calendar with official holidays, reaching activity and month objects through
 * reflection. cell() reads the activity's displayedMonth field and, for a day in that month that
 * OfficialHoliday marks official, bolds the number and lists the reasons in the cell's content
 * description. month() swaps a tagged panel in the grid's LinearLayout parent for one listing each
 * day of the month that has holiday reasons, or an empty-state message. Exceptions are logged and
 * swallowed so calendar drawing carries on.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public final class HolidayCalendar {
    private static final String TAG = "ixtevik_official_month_list";

    private HolidayCalendar() {
    }

    private static int dp(Activity activity, int value) {
        // Rounds the density-scaled value, so 12dp at density 2.75 gives 33 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static void cell(final Activity activity, Object day, LinearLayout cell, TextView text) {
        try {
            // getDeclaredField looks only at the activity's own class. If the field is declared
            // elsewhere, the exception is caught and the cell is left plain.
            Field f = activity.getClass().getDeclaredField("displayedMonth");
            f.setAccessible(true);
            Object shown = f.get(activity);
            // Days whose year or month differ from the displayed month are never decorated, even
            // if they are holidays.
            if (OfficialHoliday.num(day, "year") == OfficialHoliday.num(shown, "year")
                    && OfficialHoliday.num(day, "month") == OfficialHoliday.num(shown, "month")
                    && OfficialHoliday.official(activity, day)) {
                text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                cell.setContentDescription(OfficialHoliday.fa(OfficialHoliday.num(day, "day")) + "؛ تعطیلی مناسبتی: " + TextUtils.join("، ", OfficialHoliday.reasons(activity, day)));
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_HOLIDAY", "Decorate calendar", e);
        }
    }

    public static void month(final Activity activity, Object month, final GridLayout grid) {
        // Without a LinearLayout parent there is nowhere to add the panel, so nothing is added.
        if (!(grid.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) grid.getParent();
        // Walks backward so each removal doesn't shift indexes still to visit. Dropping earlier
        // tagged panels keeps repeated calls from stacking copies.
        for (int i = parent.getChildCount() - 1; i >= 0; i--)
            if (TAG.equals(parent.getChildAt(i).getTag())) parent.removeViewAt(i);

        LinearLayout info = new LinearLayout(activity);
        info.setTag(TAG);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(activity, 13), dp(activity, 11), dp(activity, 13), dp(activity, 12));
        info.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFF4F5);
        gd.setCornerRadius(dp(activity, 12));
        gd.setStroke(dp(activity, 1), 0xFFEDBDC6);
        info.setBackground(gd);

        TextView title = new TextView(activity);
        title.setText("تعطیلات مناسبتی این ماه");
        title.setTextSize(16f);
        title.setTextColor(0xFF8E2843);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.RIGHT);
        info.addView(title);

        int added = 0;
        try {
            int year = OfficialHoliday.num(month, "year");
            int m = OfficialHoliday.num(month, "month");
            // The month object must expose monthName(). daysInMonth is a static method looked up
            // by class name and invoked with a null receiver.
            String name = String.valueOf(month.getClass().getMethod("monthName").invoke(month));
            Class<?> cal = Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar");
            int length = (Integer) cal.getMethod("daysInMonth", int.class, int.class).invoke(null, year, m);
            // Checks every day from 1 to the month length and adds a row only for days with at
            // least one reason.
            for (int d = 1; d <= length; d++) {
                List<?> reasons = OfficialHoliday.reasons(activity, OfficialHoliday.date(year, m, d));
                if (reasons.isEmpty()) continue;
                TextView row = new TextView(activity);
                row.setText(OfficialHoliday.fa(d) + " " + name + " — " + TextUtils.join("، ", reasons));
                row.setTextColor(0xFF633E49);
                row.setTextSize(13f);
                row.setGravity(Gravity.RIGHT);
                row.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
                info.addView(row);
                added++;
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_HOLIDAY", "Monthly list", e);
        }
        // Covers both a month with no holidays and a failure before the first row.
        if (added == 0) {
            TextView empty = new TextView(activity);
            empty.setText("تعطیلی مناسبتی برای این ماه ثبت نشده است.");
            empty.setTextColor(0xFF705965);
            empty.setTextSize(13f);
            empty.setGravity(Gravity.RIGHT);
            info.addView(empty);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(activity, 8), 0, dp(activity, 7));
        // Appended as the parent's last child, with a small vertical margin.
        parent.addView(info, p);
    }
}
