/*
 * Builds the settings feature lists. section appends a header and a bordered card to a root and
 * returns the card. row appends a clickable Row to that card, and divider appends an inset line.
 * kind picks the Glyph picture from a title. Colors live in mutable static fields that are read
 * when views are built, when a Glyph draws and when Row.active runs. So applyTheme must be called
 * before building, or before redrawing and re-calling active, for the new palette to show.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Section, divider, row and icon builders for the settings feature lists. */
final class SettingsFeaturesUi {
    /**
     * Default palette; applyTheme overwrites all six fields.
     */
    static int ACCENT = 0xFF087E80;
    static int BORDER = 0xFFDCE5ED;
    static int CARD = 0xFFFFFFFF;
    static int INK = 0xFF203A63;
    static int MUTED = 0xFF60758B;
    static int SURFACE = 0xFFF4F7FB;

    private SettingsFeaturesUi() {}

    /**
     * Views built earlier keep their colors, except where a later draw or active call reads the
     * fields again.
     */
    static void applyTheme(AppTheme.Palette palette) {
        INK = palette.text;
        MUTED = palette.muted;
        ACCENT = palette.secondary;
        SURFACE = palette.surface;
        BORDER = palette.border;
        CARD = palette.card;
    }

    /**
     * Draws in a 40 by 40 unit box that is scaled to the view's size. Any kind value not listed,
     * including the 0 that kind returns for no match, draws the final square with a tick and a
     * line.
     */
    private static final class Glyph extends View {
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Glyph(Context context, int kind) { super(context); this.kind = kind; }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Example: a 40dp view at density 2 is 80px wide, so the scale is 2. Each unit, and
            // the 1.8 stroke width, is then doubled.
            canvas.scale(getWidth() / 40f, getHeight() / 40f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.SURFACE_ALT);
            canvas.drawRoundRect(0, 0, 40, 40, 12, 12, paint);
            // The style is reset to STROKE on every draw, so the FILL that kind 9 sets does not
            // carry into the next frame.
            paint.setColor(ACCENT); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 1) {
                canvas.drawCircle(20, 20, 10, paint); canvas.drawLine(20, 13, 20, 20, paint);
                canvas.drawLine(20, 20, 25, 23, paint);
            } else if (kind == 2) {
                canvas.drawRoundRect(11, 9, 29, 31, 2, 2, paint);
                canvas.drawLine(15, 16, 25, 16, paint); canvas.drawLine(15, 21, 25, 21, paint);
                canvas.drawLine(15, 26, 22, 26, paint);
            } else if (kind == 3) {
                canvas.drawCircle(20, 15, 5, paint);
                Path person = new Path(); person.moveTo(11, 30); person.cubicTo(11, 20, 29, 20, 29, 30);
                canvas.drawPath(person, paint);
            } else if (kind == 4) {
                canvas.drawRoundRect(10, 11, 30, 30, 3, 3, paint); canvas.drawLine(10, 17, 30, 17, paint);
                canvas.drawLine(15, 9, 15, 14, paint); canvas.drawLine(25, 9, 25, 14, paint);
                canvas.drawCircle(16, 23, 1, paint); canvas.drawCircle(24, 23, 1, paint);
            } else if (kind == 5) {
                Path moon = new Path();
                moon.moveTo(24, 10); moon.cubicTo(8, 8, 7, 31, 23, 30);
                moon.cubicTo(32, 29, 32, 22, 31, 20); moon.cubicTo(20, 25, 16, 16, 24, 10);
                canvas.drawPath(moon, paint);
            } else if (kind == 6 || kind == 7) {
                canvas.drawLine(11, 27, 11, 31, paint); canvas.drawLine(11, 31, 29, 31, paint);
                canvas.drawLine(29, 31, 29, 27, paint); canvas.drawLine(20, 10, 20, 25, paint);
                float y = kind == 6 ? 20 : 15; float tip = kind == 6 ? 25 : 10;
                canvas.drawLine(15, y, 20, tip, paint); canvas.drawLine(25, y, 20, tip, paint);
            } else if (kind == 8) {
                canvas.drawCircle(20, 20, 10, paint); canvas.drawLine(20, 18, 20, 26, paint);
                canvas.drawCircle(20, 14, .7f, paint);
            } else if (kind == 9) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(14, 16, 3.2f, paint); canvas.drawCircle(25, 16, 3.2f, paint);
                canvas.drawCircle(20, 26, 3.2f, paint);
            } else {
                canvas.drawRoundRect(10, 10, 30, 30, 3, 3, paint);
                canvas.drawLine(15, 17, 17, 19, paint); canvas.drawLine(17, 19, 21, 14, paint);
                canvas.drawLine(15, 25, 25, 25, paint);
            }
            // Undoes the scale so the canvas state is left as it was received.
            canvas.restore();
        }
    }

    /**
     * A horizontal RTL row, so the icon sits at the right edge. The text column has weight 1 and
     * takes all width left over after the fixed-size icon, indicator and arrow.
     */
    static final class Row extends LinearLayout {
        final Glyph icon; final TextView title, detail, indicator, arrow;
        Row(Activity context, String titleText, String detailText, int kind, Runnable open) {
            super(context); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
            setMinimumHeight(dp(context, 88));
            icon = new Glyph(context, kind); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)); iconLp.setMarginEnd(dp(context, 12));
            addView(icon, iconLp);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL); title = text(context, titleText, 15.5f, INK, true);
            detail = text(context, detailText, 12.5f, MUTED, false);
            // Two minimum lines, together with INVISIBLE rather than GONE for an empty detail,
            // keep rows the same height whether or not a detail is given.
            detail.setMinLines(2);
            detail.setPadding(0, dp(context, 5), 0, 0);
            detail.setVisibility(detailText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            texts.addView(title); texts.addView(detail);
            addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            indicator = text(context, "", 10.5f, ACCENT, true); indicator.setGravity(Gravity.CENTER);
            // INVISIBLE keeps the 36dp slot reserved, so switching active does not change the
            // width of the text column.
            indicator.setVisibility(View.INVISIBLE); indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(dp(context, 36), dp(context, 28));
            indicatorLp.setMarginStart(dp(context, 6)); addView(indicator, indicatorLp);
            arrow = text(context, "‹", 26f, ACCENT, false); arrow.setGravity(Gravity.CENTER);
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(arrow, new LinearLayout.LayoutParams(dp(context, 22), dp(context, 48)));
            setFocusable(true); setClickable(true);
            // active(false) runs last because it reads title, detail and indicator, which must
            // already exist.
            setOnClickListener(v -> open.run()); active(false);
        }
        void active(boolean active) {
            Context context = getContext();
            // The ripple keeps ACCENT's RGB and replaces its alpha with 0x24, since & binds before
            // |. For example, 0xFF087E80 becomes 0x24087E80. The CARD shape serves as the mask, so
            // the ripple stays inside the 12dp rounded corners.
            setBackground(new RippleDrawable(ColorStateList.valueOf(ACCENT & 0x00ffffff | 0x24000000),
                    shape(context, active ? Ui.SURFACE_ALT : CARD, 0, 12),
                    shape(context, CARD, 0, 12)));
            title.setTextColor(active ? ACCENT : INK);
            detail.setTextColor(active ? ACCENT : MUTED);
            indicator.setText(active ? "فعال" : ""); indicator.setVisibility(active ? VISIBLE : INVISIBLE);
            // The description joins title, detail and the active marker with an Arabic-script
            // comma. An empty detail still leaves its separator in place.
            setContentDescription(title.getText() + "، " + detail.getText() + (active ? "، فعال" : ""));
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 12.5 at density 1.5 is 18.75, which rounds to 19.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    static GradientDrawable shape(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // A stroke of 0 means no border, so fully transparent black can never be used as a stroke
        // color.
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }
    /**
     * setTextSize uses sp. The text is aligned right with RTL direction, and font padding is
     * removed so text sits tight against its bounds.
     */
    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_RTL); view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    static LinearLayout section(Activity context, LinearLayout root, String label) {
        TextView header = text(context, label, 14f, MUTED, true);
        header.setPadding(dp(context, 4), dp(context, 18), dp(context, 4), dp(context, 8));
        root.addView(header);
        LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        card.setBackground(shape(context, CARD, BORDER, 16)); card.setElevation(dp(context, 1));
        root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return card;
    }

    static void divider(Activity context, LinearLayout card) {
        View line = new View(context); line.setBackgroundColor(BORDER);
        // setMargins takes absolute left and right, so the 64dp inset is on the left side whatever
        // the layout direction.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 1)); lp.setMargins(dp(context, 64), 0, dp(context, 12), 0);
        card.addView(line, lp);
    }

    static Row row(Activity context, LinearLayout card, String titleText, String detailText, int kind, Runnable open) {
        Row row = new Row(context, titleText, detailText, kind, open);
        card.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row;
    }

    /**
     * The first match wins, so the order of checks matters. A title that contains both the restore
     * and backup words gets 7, because the restore check runs first. Returns 0 when nothing
     * matches.
     */
    static int kind(String title) {
        if (title.contains("یادآور") || title.contains("ساعت")) return 1;
        if (title.contains("همکار") || title.contains("بازخورد")) return 3;
        if (title.contains("تم")) return 9;
        if (title.contains("ویجت") || title.contains("شروع")) return 4;
        if (title.contains("قمری")) return 5;
        if (title.contains("بازیابی")) return 7;
        if (title.contains("پشتیبان")) return 6;
        if (title.contains("به‌روزرسانی")) return 7;
        if (title.contains("درباره")) return 8;
        if (title.contains("تقویم") || title.contains("مناسبت")) return 4;
        return 0;
    }
}
