/*
 * Builds and shows a right-to-left dialog for picking a manual Hijri day offset from -2 to +2,
 * with a live preview of today's Hijri date. The chosen offset lives in the one-element array
 * pendingOffset. The option click listeners write to it, and the refresh runnable reads it to
 * recolor the five options and re-resolve the preview through HijriResolver. Nothing is stored
 * until Save, which writes the offset to Prefs, runs afterSave or updates every widget, and then
 * dismisses. Window size and background are set once the dialog has been shown.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.hijri.HijriResolver;
import com.ixtevik.shiftcalendar.widget.ShiftWidgetProvider;

final class HijriCorrectionDialog {
    private static final String TAG = "IXTEVIK_HIJRI";

    private HijriCorrectionDialog() {
    }

    /**
     * Shows nothing for a finishing or destroyed activity. A null afterSave makes Save update all
     * widgets instead.
     */
    static void show(Activity activity, final Runnable afterSave) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A one-element array lets the lambdas change the value. Seeding it from Prefs makes the
        // dialog open with the stored offset highlighted.
        final int[] pendingOffset = new int[]{Prefs.hijriManualOffset(activity)};
        // Today is captured once, so the preview stays on the opening date even if the day changes
        // while the dialog is open.
        final PersianDate today = PersianDate.todayTehran();
        final EventRepository eventRepository = EventRepository.get(activity);
        // Created before the listeners so that Cancel and Save can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(activity, 17), dp(activity, 16), dp(activity, 17), dp(activity, 15));
        root.setBackground(Ui.roundedStroke(Ui.CARD, Ui.BORDER, 19, activity));

        root.addView(label(activity, "اصلاح تاریخ قمری", 20, Ui.TEXT, true));
        root.addView(label(activity,
                        "اختلاف با تاریخ قمری محلی را تعیین کنید.",
                        12.5f, Ui.MUTED, false),
                Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 12));

        LinearLayout resultCard = new LinearLayout(activity);
        resultCard.setOrientation(LinearLayout.VERTICAL);
        resultCard.setPadding(dp(activity, 12), dp(activity, 11),
                dp(activity, 12), dp(activity, 12));
        resultCard.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT, Ui.BORDER, 13, activity));
        resultCard.addView(label(activity, "نتیجه برای امروز", 12, Ui.MUTED, true));
        final TextView resultValue = label(
                activity, "", 18, Ui.PRIMARY, true);
        resultValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        resultCard.addView(resultValue, Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 2));
        final TextView resultNote = label(activity, "", 11.5f, Ui.MUTED, false);
        resultCard.addView(resultNote);
        root.addView(resultCard);

        root.addView(label(activity, "اصلاح روز", 13, Ui.TEXT, true),
                Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 7));
        LinearLayout options = new LinearLayout(activity);
        options.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Index i stands for offset i - 2: index 0 is -2, index 2 is 0 and index 4 is +2. The
        // content descriptions, selection test and click listeners all use this mapping.
        final TextView[] optionViews = new TextView[5];
        String[] shortLabels = new String[]{"−۲", "−۱", "صفر", "+۱", "+۲"};
        for (int i = 0; i < 5; i++) {
            TextView option = label(activity, shortLabels[i], 15.5f,
                    Ui.TEXT, true);
            option.setGravity(Gravity.CENTER);
            option.setClickable(true);
            option.setFocusable(true);
            // i - 2 stays within -2..2 here, so optionLabel never reaches its throwing default.
            option.setContentDescription(PersianDigits.of(
                    HijriAdjustmentOptions.optionLabel(i - 2)));
            // Zero width with weight 1 splits the row equally among the five options.
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    0, dp(activity, 47), 1);
            // The left margin goes only between options, so the first one sits flush.
            if (i > 0) {
                parameters.setMargins(dp(activity, 4), 0, 0, 0);
            }
            options.addView(option, parameters);
            optionViews[i] = option;
        }
        root.addView(options);

        // Built once from the offset read at open time and never refreshed, so this line keeps
        // showing what is stored while taps change the pending choice.
        root.addView(label(activity,
                        PersianDigits.of("تنظیم ذخیره‌شده: "
                                + HijriAdjustmentOptions.savedDescription(pendingOffset[0])),
                        12, Ui.MUTED, false),
                Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 9, 0, 13));

        LinearLayout actions = new LinearLayout(activity);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final TextView saveButton = button(activity, "ذخیره", true);
        TextView cancelButton = button(activity, "انصراف", false);
        LinearLayout.LayoutParams saveParameters = new LinearLayout.LayoutParams(
                0, dp(activity, 51), 1);
        saveParameters.setMargins(0, 0, dp(activity, 5), 0);
        LinearLayout.LayoutParams cancelParameters = new LinearLayout.LayoutParams(
                0, dp(activity, 51), 1);
        cancelParameters.setMargins(dp(activity, 5), 0, 0, 0);
        actions.addView(saveButton, saveParameters);
        actions.addView(cancelButton, cancelParameters);
        root.addView(actions);

        // The preview is rebuilt on every tap.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            for (int i = 0; i < 5; i++) {
                // For example, pendingOffset 1 selects index 3 and unselects the rest.
                boolean selected = i - 2 == pendingOffset[0];
                optionViews[i].setTextColor(selected ? Color.WHITE : Ui.TEXT);
                optionViews[i].setBackground(Ui.roundedStroke(
                        selected ? Ui.PRIMARY : Ui.SURFACE_ALT,
                        selected ? Ui.PRIMARY : Ui.BORDER,
                        11, activity));
                optionViews[i].setSelected(selected);
            }
            try {
                // The shifted date is used only to ask whether an authoritative Hijri record
                // exists for it. The displayed text comes from HijriResolver, given today, the
                // offset and the repository's server lookup.
                PersianDate adjusted = today.plusDays(pendingOffset[0]);
                resultValue.setText(PersianDigits.of(HijriResolver.resolve(
                        today, pendingOffset[0], eventRepository::resolveServerHijri).displayLong()));
                resultNote.setText(eventRepository.hasAuthoritativeHijri(adjusted)
                        ? "مبنای رسمی ثبت‌شده"
                        : "مبنای محاسبات تقویمی");
            } catch (RuntimeException failure) {
                Log.e(TAG, "Preview failed", failure);
                resultValue.setText("پیش‌نمایش در دسترس نیست");
                resultNote.setText("تنظیم قبلی تغییر نکرده است.");
            }
        };
        for (int i = 0; i < 5; i++) {
            final int offset = i - 2;
            optionViews[i].setOnClickListener(view -> {
                pendingOffset[0] = offset;
                refresh[0].run();
            });
        }
        // The first run paints the initial selection and preview before the dialog appears.
        refresh[0].run();

        cancelButton.setOnClickListener(view -> dialog.dismiss());
        saveButton.setOnClickListener(view -> {
            // If saving fails, the method logs, shows a toast and returns without dismissing, so
            // the user can try again.
            try {
                Prefs.setHijriManualOffset(activity, pendingOffset[0]);
            } catch (RuntimeException saveFailure) {
                Log.e(TAG, "Save failed", saveFailure);
                Ui.toast(activity, "ذخیره تاریخ قمری انجام نشد");
                return;
            }
            // By this point the offset is stored, so a failing refresh is only logged and the
            // dialog still closes with the success toast.
            try {
                if (afterSave != null) {
                    afterSave.run();
                } else {
                    ShiftWidgetProvider.updateAll(activity);
                }
            } catch (RuntimeException refreshFailure) {
                Log.w(TAG, "Post-save refresh failed", refreshFailure);
            }
            dialog.dismiss();
            Ui.toast(activity, "اصلاح تاریخ قمری ذخیره شد");
        });

        dialog.setView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of root's own background
            // show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of screen minus 24dp and 385dp. A 360dp screen gives 336dp.
            window.setLayout(Math.min(screenWidth - dp(activity, 24),
                            dp(activity, 385)), WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * A primary button is filled with white text; a secondary one uses the alternate surface with
     * a border.
     */
    private static TextView button(Activity activity, String text, boolean primary) {
        TextView view = label(activity, text, 15, primary ? Color.WHITE : Ui.TEXT,
                true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Ui.roundedStroke(primary ? Ui.PRIMARY : Ui.SURFACE_ALT,
                primary ? Ui.PRIMARY : Ui.BORDER, 12, activity));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Wraps Ui.text, forces RTL text and layout direction, and sets the bold typeface only when
     * asked.
     */
    private static TextView label(Activity activity, String text, float sp,
                                  int color, boolean bold) {
        TextView view = Ui.text(activity, text, sp, color);
        view.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        view.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private static int dp(Activity activity, int value) {
        return Ui.dp(activity, value);
    }
}
