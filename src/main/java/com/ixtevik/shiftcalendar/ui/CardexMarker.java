/*
 * Decorates calendar day views with markers built from the cardex record stored for a date. marks
 * turns a record into at most two Mark entries: a note mark when any note field has text, then at
 * most one mark chosen by DayWorkResolver.mode. calendar appends only the last mark as a coloured
 * token to a day label. four adds every mark as a glyph in a row at the bottom of a four-shift
 * cell and extends the cell's content description. Neither does anything when the record yields no
 * marks.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.List;

public final class CardexMarker {
    private static final String FOUR_MARKERS = "ixtevik_four_markers";

    private CardexMarker() {
    }

    /**
     * glyph is the id passed to WorkStatusGlyph, symbol the character used in calendar labels,
     * label the spoken text, and color an ARGB value for the glyph and the token background.
     */
    private static final class Mark {
        final int glyph;
        final String symbol;
        final String label;
        final int color;

        Mark(int glyph, String symbol, String label, int color) {
            this.glyph = glyph;
            this.symbol = symbol;
            this.label = label;
            this.color = color;
        }
    }

    /**
     * A null record gives an empty list. Modes 3, 2 and 1 each add their mark and return at once,
     * so a record never gets more than one mode mark. Mode values other than 1 to 4 add nothing
     * beyond the possible note mark.
     */
    private static List<Mark> marks(CardexRecord item) {
        ArrayList<Mark> out = new ArrayList<Mark>();
        if (item == null) return out;
        if (hasNote(item)) out.add(new Mark(1, "✎", "یادداشت", 0xFF687686));
        int mode = DayWorkResolver.mode(item);
        if (mode == 3) {
            out.add(new Mark(2, "↔", "تعویض شیفت", 0xFF7955A5));
            return out;
        }
        if (mode == 2) {
            // The hourly label needs the leave not flagged full-shift and both start and end
            // non-blank; a blank end falls back to the daily label.
            boolean hourly = !item.leaveFullShift && text(item.leaveStart) && text(item.leaveEnd);
            out.add(new Mark(3, "م", hourly ? "مرخصی ساعتی" : "مرخصی روزانه", 0xFFD9822B));
            return out;
        }
        if (mode == 1) {
            boolean hourly = !item.restFullShift && text(item.restStart) && text(item.restEnd);
            out.add(new Mark(4, "ا", hourly ? "استراحت ساعتی" : "استراحت روزانه", 0xFF2F80B7));
            return out;
        }
        if (mode == 4) out.add(new Mark(5, "+", "اضافه\u200cکاری", 0xFF25865C));
        return out;
    }

    /**
     * The record is looked up by String.valueOf(date), so the key depends on the date object's
     * toString.
     */
    private static List<Mark> marks(Activity activity, Object date) {
        return marks(AppDatabase.get(activity).cardex(String.valueOf(date)));
    }

    private static boolean hasNote(CardexRecord item) {
        // Any one of the three note fields with non-blank text counts as a note; whitespace-only
        // values do not.
        return text(item.note) || text(item.noteTime) || text(item.noteInk);
    }

    private static boolean text(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static void applyCalendar(Activity activity, Object date, TextView label) {
        List<Mark> marks = marks(activity, date);
        if (marks.isEmpty()) return;
        // The last mark takes precedence; a note mark shows only when no other mark exists.
        Mark selected = marks.get(marks.size() - 1);
        // Strips an earlier "  •" marker from the label text before the token is appended.
        String baseText = String.valueOf(label.getText()).replace("  •", "").trim();
        String token = "  " + selected.symbol + " ";
        SpannableString span = new SpannableString(baseText + token);
        // The span skips the token's two leading spaces, so only the symbol and its trailing space
        // are coloured. For baseText "12" and symbol ✎, the text is "12  ✎ ", start is 4 and end
        // is 6.
        int start = baseText.length() + 2;
        int end = span.length();
        span.setSpan(new BackgroundColorSpan(selected.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.90f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(span);
        label.setContentDescription(baseText + "، " + selected.label + " ثبت شده");
    }

    public static void calendar(Activity activity, Object date, TextView label) {
        applyCalendar(activity, date, label);
    }

    public static void four(Activity activity, Object date, LinearLayout cell) {
        four(activity, date, cell, AppDatabase.get(activity).cardex(String.valueOf(date)));
    }

    public static void four(Activity activity, Object date, LinearLayout cell, CardexRecord item) {
        // The cell must already hold a FrameLayout as its first child. Otherwise, or when the
        // record yields no marks, the cell is left untouched.
        if (cell == null || cell.getChildCount() == 0) return;
        View root = cell.getChildAt(0);
        if (!(root instanceof FrameLayout)) return;
        FrameLayout frame = (FrameLayout) root;
        List<Mark> marks = marks(item);
        if (marks.isEmpty()) return;

        // Only the first TextView tagged four_date_text is adjusted. Its 29dp bottom padding
        // matches the height of the marker row added below, keeping the date above the glyphs.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof TextView && "four_date_text".equals(child.getTag())) {
                TextView dateText = (TextView) child;
                dateText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                dateText.setPadding(Ui.dp(activity, 2f), Ui.dp(activity, 3f), Ui.dp(activity, 2f), Ui.dp(activity, 29f));
                break;
            }
        }

        LinearLayout row = new LinearLayout(activity);
        row.setTag(FOUR_MARKERS);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(Ui.dp(activity, 2f), 0, Ui.dp(activity, 2f), 0);

        StringBuilder accessibility = new StringBuilder();
        // Each mark gets a 27dp square glyph with 1dp side margins, and its label is joined to the
        // accessibility text with the "، " separator.
        for (Mark mark : marks) {
            WorkStatusGlyph glyph = new WorkStatusGlyph(activity, mark.glyph, mark.color, true);
            LinearLayout.LayoutParams glyphLp = new LinearLayout.LayoutParams(Ui.dp(activity, 27f), Ui.dp(activity, 27f));
            glyphLp.setMargins(Ui.dp(activity, 1f), 0, Ui.dp(activity, 1f), 0);
            row.addView(glyph, glyphLp);
            if (accessibility.length() > 0) accessibility.append("، ");
            accessibility.append(mark.label);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(activity, 29f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        lp.bottomMargin = Ui.dp(activity, 1f);
        frame.addView(row, lp);

        CharSequence oldDescription = frame.getContentDescription();
        // An existing frame description is kept with the labels after it; with none, the labels
        // stand alone.
        frame.setContentDescription((oldDescription == null ? "" : oldDescription + "، ") + accessibility + " ثبت شده");
    }
}
