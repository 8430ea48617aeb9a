/*
 * Adds a team picker to an activity's company title row and builds a monthly shift statistics
 * card. Picking a team in the dialog stores its plan id per activity in a weak map and then
 * re-renders the activity through reflection. The activity's "render" method is expected to call
 * footer, which reads that choice back through selected and computes stats for the chosen plan
 * rather than the database's active plan. The stored choice lasts until reset is called, the
 * activity is garbage-collected, or the id no longer matches any plan in the database. The
 * activity field, the render method and the calendar class are all reached through reflection, and
 * each public entry point catches and logs its own failures.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.ShiftPlan;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/** Shift team picker and monthly shift statistics. */
public final class ShiftMonth {
    private ShiftMonth() {
    }

    /**
     * Tag placed on views that picker removes from the title row on every call.
     */
    private static final String PICKER = "ixtevik_four_temporary_plan";
    /**
     * Plan id chosen in the dialog, keyed weakly by activity, so an entry goes away once its
     * activity is garbage-collected. A missing entry means the active plan applies.
     */
    private static final WeakHashMap<Activity, Long> selected = new WeakHashMap<>();

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel; at density
     * 2.75, 12 dp becomes 33 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    public static void reset(Activity activity) {
        selected.remove(activity);
    }

    /**
     * Returns the plan whose public long "id" field equals the stored id, or activePlan if there
     * is none. A stale id, or any reflection or database failure, clears the entry, so later calls
     * go straight to activePlan.
     */
    public static Object selected(Activity activity, Object activePlan) {
        Long id = selected.get(activity);
        if (id == null) return activePlan;
        try {
            Object db = OfficialHoliday.db(activity);
            List<?> plans = (List<?>) db.getClass().getMethod("plans").invoke(db);
            for (Object plan : plans) {
                if (plan.getClass().getField("id").getLong(plan) == id) return plan;
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Temporary plan", e);
        }
        selected.remove(activity);
        return activePlan;
    }

    /**
     * Makes sure the active plan appears in a list capped at four. The list is first checked by
     * equality, then by id, and it is returned unchanged if either matches. Otherwise a copy is
     * made: with four or more entries the last one is replaced, so A,B,C,D with active E gives
     * A,B,C,E; with fewer entries the plan is appended. The input list is never modified, and a
     * reflection failure returns it as is.
     */
    public static List<?> ensureIncluded(Activity activity, List<?> result, Object active) {
        if (result.contains(active)) return result;
        try {
            long activeId = active.getClass().getField("id").getLong(active);
            for (Object plan : result) {
                if (plan.getClass().getField("id").getLong(plan) == activeId) return result;
            }
            ArrayList<Object> repairedResult = new ArrayList<>(result);
            if (repairedResult.size() >= 4) {
                repairedResult.set(repairedResult.size() - 1, active);
            } else {
                repairedResult.add(active);
            }
            return repairedResult;
        } catch (Exception ignored) {
            return result;
        }
    }

    /**
     * getDeclaredMethod only finds a no-argument "render" declared on the activity's own runtime
     * class, not one inherited from a superclass. A failure is only logged, so a click would then
     * store the choice without redrawing.
     */
    private static void invokeRender(Activity activity) {
        try {
            Method render = activity.getClass().getDeclaredMethod("render");
            render.setAccessible(true);
            render.invoke(activity);
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Refresh temporary plan", e);
        }
    }

    /**
     * Turns the row that holds the private "companyTitle" TextView into a button that opens the
     * team dialog. Repeated calls reuse the existing hint instead of adding a second one. If the
     * label's parent is not a LinearLayout, nothing changes.
     */
    public static void picker(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("companyTitle");
            f.setAccessible(true);
            TextView label = (TextView) f.get(activity);
            if (!(label.getParent() instanceof LinearLayout)) return;
            LinearLayout row = (LinearLayout) label.getParent();
            // Iterates backwards so each removal does not shift the indices still to be visited.
            for (int i = row.getChildCount() - 1; i >= 0; i--) {
                View child = row.getChildAt(i);
                if (PICKER.equals(child.getTag())) row.removeViewAt(i);
            }
            TextView hint = null;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if ("ixtevik_four_picker_hint".equals(child.getTag()) && child instanceof TextView) {
                    hint = (TextView) child;
                    break;
                }
            }
            // Creates the hint only on the first call; its tag lets later calls find it again in
            // the loop above.
            if (hint == null) {
                hint = pickerText(activity, "\u062a\u063a\u06cc\u06cc\u0631 \u06af\u0631\u0648\u0647  \u25be", 12.5f,
                        Ui.SECONDARY, true);
                hint.setTag("ixtevik_four_picker_hint");
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
                hint.setBackground(pickerShape(activity, Ui.SURFACE_ALT, Ui.SECONDARY, 11));
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                        dp(activity, 94), dp(activity, 34));
                hintParams.setMargins(dp(activity, 8), 0, 0, 0);
                row.addView(hint, hintParams);
            }
            label.setPadding(dp(activity, 4), 0, dp(activity, 8), 0);
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription("\u0627\u0646\u062a\u062e\u0627\u0628 \u06af\u0631\u0648\u0647 \u0646\u0645\u0627\u06cc\u0634\u06cc \u0686\u0647\u0627\u0631\u0634\u06cc\u0641\u062a");
            row.setBackground(pickerShape(activity, Ui.CARD, Ui.SECONDARY, 16));
            row.setElevation(dp(activity, 2));
            // The listener captures the activity, so each click rebuilds the dialog from current
            // database state.
            row.setOnClickListener(view -> choose(activity));
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Picker", e);
        }
    }

    private static GradientDrawable pickerShape(Activity activity, int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(activity, radius));
        shape.setStroke(dp(activity, 1), stroke);
        return shape;
    }

    private static TextView pickerText(Activity activity, String value, float size, int color,
                                       boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Builds a dialog listing up to four plans from the active plan's company, sorted by team
     * string. Sorting is lexicographic, so "10" comes before "2". The active plan is marked as the
     * default and the stored choice as selected. A failure, including a null company on the active
     * plan, is logged and no dialog appears.
     */
    private static void choose(Activity activity) {
        try {
            AppDatabase db = AppDatabase.get(activity);
            ShiftPlan activePlan = db.activePlan();
            ArrayList<ShiftPlan> sameRotation = new ArrayList<>();
            for (ShiftPlan plan : db.plans()) {
                if (activePlan.company.equals(plan.company)) {
                    sameRotation.add(plan);
                }
            }
            Collections.sort(sameRotation, (a, b) -> a.team.compareTo(b.team));
            // At most four teams are offered, the active plan among them. The sublist is copied so
            // the shown list does not depend on sameRotation.
            List<ShiftPlan> teams = sameRotation.size() > 4
                    ? new ArrayList<>(sameRotation.subList(0, 4))
                    : sameRotation;
            // The cast holds because ensureIncluded returns either the given list or a copy that
            // adds only activePlan.
            teams = (List<ShiftPlan>) ensureIncluded(activity, teams, activePlan);

            // Resolving through selected also drops a stale id, so isSelected is never true for a
            // plan that no longer exists.
            long chosenId = ((ShiftPlan) selected(activity, activePlan)).id;
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout dialogPanel = new LinearLayout(activity);
            dialogPanel.setOrientation(LinearLayout.VERTICAL);
            dialogPanel.setPadding(
                    dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
            dialogPanel.setBackground(pickerShape(activity, Ui.CARD, Ui.BORDER, 20));

            for (ShiftPlan team : teams) {
                boolean defaultPlan = team.id == activePlan.id;
                boolean isSelected = team.id == chosenId;
                LinearLayout option = new LinearLayout(activity);
                option.setOrientation(LinearLayout.HORIZONTAL);
                option.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setPadding(
                        dp(activity, 10), dp(activity, 7), dp(activity, 10), dp(activity, 7));
                // The default-plan styling is checked first, so when the active plan is also the
                // chosen one it shows as the default.
                option.setBackground(pickerShape(activity,
                        defaultPlan ? 0xFFDFF3E7 : isSelected ? Ui.SURFACE_ALT : Ui.SURFACE,
                        defaultPlan ? 0xFF27865B : isSelected ? Ui.SECONDARY : Ui.BORDER, 15));
                option.setElevation(dp(activity, defaultPlan || isSelected ? 3 : 1));
                option.setClickable(true);
                option.setFocusable(true);

                TextView numberCapsule = pickerText(activity, team.team, 22f,
                        defaultPlan ? 0xFF1F6F4A : isSelected ? Ui.SECONDARY : Ui.TEXT, true);
                numberCapsule.setGravity(Gravity.CENTER);
                numberCapsule.setTextDirection(View.TEXT_DIRECTION_LTR);
                numberCapsule.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                numberCapsule.setBackground(pickerShape(activity,
                        defaultPlan ? 0xFFEDF9F2 : isSelected ? Ui.CARD : Ui.SURFACE_ALT,
                        defaultPlan ? 0xFF27865B : isSelected ? Ui.SECONDARY : Ui.BORDER, 12));
                option.addView(numberCapsule,
                        new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 50)));

                TextView label = pickerText(activity, defaultPlan ? "گروه پیش‌فرض"
                        : isSelected ? "گروه انتخابی" : "", 18f,
                        defaultPlan ? 0xFF1F6F4A : isSelected ? Ui.SECONDARY : Ui.MUTED,
                        defaultPlan || isSelected);
                label.setTextDirection(View.TEXT_DIRECTION_RTL);
                label.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                label.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
                if (defaultPlan) {
                    label.setBackground(pickerShape(activity, 0xFFEDF9F2, 0xFF27865B, 12));
                } else if (isSelected) {
                    label.setBackground(pickerShape(activity, Ui.CARD, Ui.SECONDARY, 12));
                }

                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        0, dp(activity, 50), 1f);
                labelParams.leftMargin = dp(activity, 12);
                option.addView(label, labelParams);
                option.setContentDescription("گروه " + team.team
                        + (defaultPlan ? "، گروه پیش‌فرض" : isSelected ? "، گروه انتخابی" : ""));

                // Storing the id, dismissing, then calling render makes footer recompute with the
                // new plan. Choosing the active plan stores its id, and that resolves to the same
                // plan.
                option.setOnClickListener(view -> {
                    selected.put(activity, team.id);
                    dialog.dismiss();
                    invokeRender(activity);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        MATCH_PARENT, dp(activity, 66));
                params.setMargins(0, dp(activity, 4), 0, dp(activity, 4));
                dialogPanel.addView(option, params);
            }

            dialog.setContentView(dialogPanel);
            dialog.setCanceledOnTouchOutside(true);
            // The window is styled only once it is shown, when getWindow is ready. The transparent
            // background lets the panel's rounded shape show, and the width is 82% of the screen,
            // so 1080 px gives 885 px after truncation.
            dialog.setOnShowListener(shown -> {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow == null) return;
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams geometry = dialogWindow.getAttributes();
                geometry.width = (int) (
                        activity.getResources().getDisplayMetrics().widthPixels * 0.82f);
                geometry.height = WindowManager.LayoutParams.WRAP_CONTENT;
                geometry.dimAmount = 0.34f;
                dialogWindow.setAttributes(geometry);
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            });
            dialog.show();
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Choices", e);
        }
    }

    /**
     * Counts the days in the Jalali month that are official holidays but not Fridays. daysInMonth
     * is called as a static method through reflection. On failure the count reached so far is
     * returned, which is 0 if the day count itself cannot be read.
     */
    public static int monthHolidayCount(Activity activity, int year, int month) {
        int count = 0;
        try {
            Class<?> cal = Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar");
            int days = (Integer) cal.getMethod("daysInMonth", int.class, int.class).invoke(null, year, month);
            for (int day = 1; day <= days; day++) {
                Object date = OfficialHoliday.date(year, month, day);
                if (!OfficialHoliday.friday(date) && OfficialHoliday.official(activity, date)) count++;
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Month holiday count", e);
        }
        return count;
    }

    /**
     * Rounded tile background with a fixed 11 dp radius; metric passes its text colour as the
     * stroke so border and text match.
     */
    private static GradientDrawable box(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 11));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * The "label: value" text goes through OfficialHoliday.fa before display.
     */
    private static TextView metric(Activity activity, String label, String value, int fill, int color) {
        TextView view = new TextView(activity);
        view.setText(OfficialHoliday.fa(label + ": " + value));
        view.setTextSize(13.5f);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 8));
        view.setBackground(box(activity, fill, color));
        return view;
    }

    /**
     * With the row in right-to-left layout, a appears on the right and b on the left. Both get
     * weight 1 and zero width, so they split the width equally.
     */
    private static void pair(Activity activity, LinearLayout parent, View a, View b) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        left.setMargins(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        right.setMargins(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3));
        row.addView(a, left);
        row.addView(b, right);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private static void full(Activity activity, LinearLayout parent, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3));
        parent.addView(view, params);
    }

    /**
     * Only the heading and its colon are bold and coloured; the rest of the text uses Ui.TEXT.
     */
    private static TextView explanation(Activity activity, String label, String text, int color) {
        String heading = label + ":";
        SpannableString spannableText = new SpannableString(heading + " " + text);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new ForegroundColorSpan(color), 0, heading.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView view = new TextView(activity);
        view.setText(spannableText);
        view.setTextSize(11.5f);
        view.setGravity(Gravity.RIGHT);
        view.setTextColor(Ui.TEXT);
        view.setPadding(dp(activity, 5), dp(activity, 4), dp(activity, 5), 0);
        return view;
    }

    /**
     * Builds the statistics card for the chosen plan, or the active plan if none is chosen, and
     * the given month. Year and month are read from the month object through OfficialHoliday.num.
     * The card is attached to parent only as the last step, so any failure while building it
     * leaves parent unchanged.
     */
    public static void footer(Activity activity, Object month, LinearLayout parent) {
        try {
            Object plan = selected(activity, OfficialHoliday.active(activity));
            int year = OfficialHoliday.num(month, "year");
            int monthNumber = OfficialHoliday.num(month, "month");
            OfficialHoliday.Stats stats = OfficialHoliday.calculate(activity, plan, year, monthNumber, true);
            int officialHolidays = monthHolidayCount(activity, year, monthNumber);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(activity, 9), dp(activity, 10), dp(activity, 9), dp(activity, 11));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Ui.SURFACE);
            shape.setCornerRadius(dp(activity, 13));
            shape.setStroke(dp(activity, 1), Ui.BORDER);
            card.setBackground(shape);

            TextView title = new TextView(activity);
            // The public "company" and "team" fields are read through reflection because plan is
            // typed as Object.
            title.setText("آمار ماه — " + plan.getClass().getField("company").get(plan) + " / " + plan.getClass().getField("team").get(plan));
            title.setTextSize(15f);
            title.setTextColor(Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.RIGHT);
            title.setPadding(dp(activity, 4), 0, dp(activity, 4), dp(activity, 5));
            card.addView(title);

            pair(activity, card, metric(activity, "روزکاری", stats.day + " روز", 0xFFE7F4EC, 0xFF397451), metric(activity, "عصرکاری", stats.evening + " روز", 0xFFFFF5DC, 0xFF9A7017));
            pair(activity, card, metric(activity, "شب‌کاری", stats.night + " روز", 0xFFEBEAFA, 0xFF56528D), metric(activity, "استراحت", stats.rest + " روز", 0xFFEDF4F7, 0xFF577281));
            pair(activity, card, metric(activity, "جمعه‌کاری", stats.fridayWork + " روز", 0xFFFFE8E8, 0xFFA94444), metric(activity, "شیفت‌های سفارشی", stats.other + " روز", 0xFFEEF1F4, 0xFF667585));
            full(activity, card, metric(activity, "تعطیل‌کاری شیفت", stats.officialWork + " روز", 0xFFFFE2ED, 0xFF8F3158));
            full(activity, card, metric(activity, "تعطیل‌کاری ماه", officialHolidays + " روز", 0xFFFFF0F4, 0xFFA14369));

            TextView customNote = explanation(activity, "شیفت‌های سفارشی", "شیفت‌های کاری تعریف‌شده خارج از روزکار، عصرکار و شبکار.", 0xFFA94444);
            customNote.setPadding(dp(activity, 5), dp(activity, 6), dp(activity, 5), 0);
            card.addView(customNote);

            // The overlap note is added only when at least one such day exists.
            if (stats.overlap > 0) {
                TextView note = new TextView(activity);
                note.setText(OfficialHoliday.fa("جمعه‌های دارای مناسبت تعطیل: " + stats.overlap + " روز — فقط جمعه‌کاری محسوب می‌شوند."));
                note.setTextSize(11.5f);
                note.setGravity(Gravity.RIGHT);
                note.setTextColor(Ui.MUTED);
                note.setPadding(dp(activity, 5), dp(activity, 6), dp(activity, 5), 0);
                card.addView(note);
            }

            TextView holidayWorkNote = explanation(activity, "تعطیل‌کاری شیفت", "از تعطیلات غیرجمعه ماه، تعداد روزهایی که روی شیفت کاری الگوی انتخابی افتاده‌اند.", 0xFF8F3158);
            holidayWorkNote.setPadding(dp(activity, 5), dp(activity, 8), dp(activity, 5), 0);
            card.addView(holidayWorkNote);
            TextView monthHolidayNote = explanation(activity, "تعطیل‌کاری ماه", "کل تعطیلات مناسبتی غیرجمعه ماه، بدون توجه به الگوی شیفت.", 0xFFA14369);
            card.addView(monthHolidayNote);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            cardParams.setMargins(0, dp(activity, 12), 0, dp(activity, 8));
            parent.addView(card, cardParams);
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Monthly statistics", e);
        }
    }
}
