package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/** Gregorian and Hijri day line shown inside a calendar cell. */
public final class GregorianDay {
    private GregorianDay() {}

    private static String persianDigits(int value) {
        String raw=String.valueOf(value);
        StringBuilder out=new StringBuilder();
        for(int i=0;i<raw.length();i++) {
            char ch=raw.charAt(i);
            // Maps ASCII digits to U+06F0 to U+06F9, so 12 becomes "۱۲". Other characters, such as
            // '-', pass through unchanged.
            if(ch>='0'&&ch<='9') ch=(char)(0x06f0+ch-'0');
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Tag used to find an existing day line for reuse and for recoloring.
     */
    private static final String META_TAG = "ixtevik_calendar_numeric_meta";
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Sets the color of the cell's tagged day line, if present. */
    public static void setTextColor(LinearLayout cell, int color) {
        // A null cell or a cell without the line is left unchanged.
        TextView meta = cell == null ? null : (TextView) cell.findViewWithTag(META_TAG);
        if (meta != null) meta.setTextColor(color);
    }

    /** Adds the tagged day line to the cell, or updates it when it already exists. */
    public static void attach(Context context, LinearLayout cell, Object day) {
        try {
            Class<?> jalaliClass = Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar");
            Class<?> persianDateClass = Class.forName("com.ixtevik.shiftcalendar.core.PersianDate");
            Object date=jalaliClass.getMethod("toGregorian", persianDateClass).invoke(null, day);
            // The Gregorian day keeps ASCII digits, while the Hijri day uses Persian digits.
            int dayOfMonth=date.getClass().getField("day").getInt(date);
            Object hijri=Class.forName("com.ixtevik.shiftcalendar.hijri.HijriResolver")
                    .getMethod("resolve", Context.class, persianDateClass)
                    .invoke(null, context, day);
            int hijriDay=hijri.getClass().getField("day").getInt(hijri);

            // The visible month is read from the Activity's displayedMonth field.
            boolean visibleMonth;
            // If the context has no displayedMonth field or reading it fails, the day is treated
            // as part of the visible month.
            try {
                Field visibleField=context.getClass().getDeclaredField("displayedMonth");
                visibleField.setAccessible(true); Object visible=visibleField.get(context);
                visibleMonth = day.getClass().getField("year").getInt(day)
                        == visible.getClass().getField("year").getInt(visible)
                        && day.getClass().getField("month").getInt(day)
                        == visible.getClass().getField("month").getInt(visible);
            } catch (Exception ignored) { visibleMonth = true; }
            TextView meta = (TextView) cell.findViewWithTag(META_TAG); // created only once per cell
            if (meta == null) { meta = new TextView(context); meta.setTag(META_TAG); meta.setTextSize(9.5f); meta.setIncludeFontPadding(false);
                meta.setGravity(Gravity.CENTER); meta.setSingleLine(true);
                cell.addView(meta, new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 22))); }
            // Four separator spaces keep the Gregorian and Hijri values apart.
            String gregorianValue=String.valueOf(dayOfMonth);
            String hijriDigits=persianDigits(hijriDay);
            SpannableString label=new SpannableString(gregorianValue + "    " + hijriDigits);
            // Spans start after the Gregorian digits and the four spaces. For "21    ۵", the Hijri
            // span starts at 6.
            int hijriStart=gregorianValue.length()+4;
            // The Hijri day is drawn larger and bold.
            label.setSpan(new RelativeSizeSpan(1.33f), hijriStart, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), hijriStart, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Lowers the Hijri day by 2dp.
            label.setSpan(new BaselineLowerSpan(dp(context, 2)), hijriStart, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Days outside the displayed month use the lighter color.
            meta.setText(label); meta.setTextColor(visibleMonth ? 0xFF53626D : 0xFFB2B7BB);
        } catch (Exception e)
        { Log.e("IXTEVIK_DATE", "Cell calendar days failed", e); }
    }

    /** Shifts the baseline of the spanned text down by a fixed number of pixels. */
    private static final class BaselineLowerSpan extends MetricAffectingSpan {
        private final int px;
        BaselineLowerSpan(int px){this.px=px;}
        /**
         * The shift is applied when both measuring and drawing, so layout and painting agree.
         */
        @Override public void updateDrawState(TextPaint tp){tp.baselineShift+=px;}
        @Override public void updateMeasureState(TextPaint tp){tp.baselineShift+=px;}
    }

}
