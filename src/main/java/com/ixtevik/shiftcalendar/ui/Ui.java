package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Shared palette and small view builders for the right-to-left pages. */
public final class Ui {
    /**
     * Start at AppTheme's default palette; AppTheme.apply overwrites them. Views keep the colours
     * they were built with.
     */
    public static int PRIMARY = 0xFF203A63;
    public static int PRIMARY_DARK = 0xFF122541;
    public static int SECONDARY = 0xFF108B86;
    public static int ACCENT = 0xFFFFB457;
    public static int SURFACE = 0xFFEFF4F9;
    public static int SURFACE_ALT = 0xFFEDF3FB;
    public static int CARD = 0xFFFBFDFF;
    public static int TEXT = 0xFF182B45;
    public static int MUTED = 0xFF5F7188;
    public static int BORDER = 0xFFDCE5ED;

    private Ui() {}

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Width and height are pixels or -1/-2 (MATCH_PARENT/WRAP_CONTENT); margins are dp. */
    public static LinearLayout.LayoutParams margins(Context context, int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    public static GradientDrawable rounded(int fill, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /** A 1 dp border around the rounded fill. */
    public static GradientDrawable roundedStroke(int fill, int stroke, float radiusDp, Context context) {
        GradientDrawable drawable = rounded(fill, radiusDp, context);
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    public static TextView text(Context context, CharSequence value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.RIGHT);
        return view;
    }

    public static TextView title(Context context, CharSequence value, float sp) {
        TextView view = text(context, value, sp, TEXT);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /** Small bold caption above a card title. */
    public static TextView eyebrow(Context context, String value) {
        TextView view = text(context, value, 12.5f, SECONDARY);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setLetterSpacing(0.02f);
        return view;
    }

    /** Filled primary action. */
    public static Button button(Context context, String label) {
        return styled(context, label, PRIMARY, PRIMARY_DARK, 0, Color.WHITE);
    }

    /** Light secondary action with a border. */
    public static Button tonalButton(Context context, String label) {
        return styled(context, label, SURFACE_ALT, BORDER, BORDER, PRIMARY);
    }

    private static Button styled(Context context, String label, int fill, int pressed, int stroke, int textColor) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14.5f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, roundedStroke(pressed, stroke == 0 ? pressed : stroke, 14, context));
        states.addState(new int[]{}, roundedStroke(fill, stroke == 0 ? fill : stroke, 14, context));
        // The theme tint would paint over the rounded drawable.
        button.setBackgroundTintList(null);
        button.setBackground(states);
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{MUTED, textColor}));
        return button;
    }

    public static void toast(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Custom AlertDialog title, so the title sits on the right like the page text. */
    public static TextView rtlDialogTitle(Context context, String value) {
        TextView view = title(context, value, 18);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 8));
        return view;
    }

    public static EditText input(Context context, String hint) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(15);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        input.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        input.setBackground(roundedStroke(CARD, BORDER, 12, context));
        return input;
    }

    public static LinearLayout card(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        card.setBackground(roundedStroke(CARD, BORDER, 18, context));
        card.setElevation(dp(context, 2));
        return card;
    }

    /**
     * Page header: the title is the first child (ScreenPolish.settings relabels it), then the back
     * Button labelled "‹", which BackDock hides on pages that get its own back bar.
     */
    public static LinearLayout toolbar(Activity activity, String title, boolean back) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(activity, 58));
        bar.setPadding(dp(activity, 18), dp(activity, 6), dp(activity, 10), dp(activity, 6));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{PRIMARY_DARK, PRIMARY}));
        TextView name = text(activity, title, 20, Color.WHITE);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        name.setSingleLine(true);
        bar.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (back) {
            Button arrow = new Button(activity);
            arrow.setText("‹");
            arrow.setAllCaps(false);
            arrow.setTextSize(26);
            arrow.setTextColor(Color.WHITE);
            arrow.setPadding(0, 0, 0, 0);
            arrow.setMinHeight(0);
            arrow.setMinimumHeight(0);
            arrow.setMinWidth(0);
            arrow.setMinimumWidth(0);
            arrow.setBackgroundTintList(null);
            arrow.setBackground(rounded(0x26FFFFFF, 13, activity));
            arrow.setContentDescription("بازگشت");
            arrow.setOnClickListener(v -> BackDock.handleBack(activity));
            bar.addView(arrow, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        }
        return bar;
    }
}
