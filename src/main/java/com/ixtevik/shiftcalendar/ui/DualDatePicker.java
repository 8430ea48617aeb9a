/*
 * Shows a modal picker for editing one date with three wheels, viewed and set in the Persian,
 * Gregorian or Hijri calendar. The static show method builds a Dialog. In that Dialog, render
 * projects the held date into the active calendar to fill the wheels, and capture reads the wheels
 * back and converts them into a new held date. Calendar classes, conversions, month names and
 * month lengths are reached by reflection on class names at runtime. Confirm runs capture and then
 * deliver, which passes the date to the callback's onPicked or selected method, and the dialog
 * closes only when both succeed.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;

public final class DualDatePicker {

    public interface Result {
        void selected(Object persianDate);
    }

    private DualDatePicker() {
    }

    /**
     * Returns without showing anything when initial is null. Any exception while building or
     * opening the dialog, such as a reflected class that cannot be loaded, is logged and reported
     * with a long toast instead of reaching the caller.
     */
    public static void show(Activity activity, Object initial, Object callback) {
        if (initial == null) {
            return;
        }

        try {
            new Dialog(activity, initial, callback).open();
        } catch (Exception error) {
            Log.e("IXTEVIK_DATE", "Opening picker", error);
            Toast.makeText(activity, "انتخابگر تاریخ در دسترس نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Per-dialog state shared by the layout code, the wheel listeners, the tab touch handler and
     * the confirm button; every method runs on the thread that handles the dialog's events.
     */
    private static final class Dialog {
        final Activity activity;
        final Object callback;
        /**
         * The date being edited, in the form greg and hijri take as their Persian-date argument
         * and the form deliver hands to the callback; the wheels only show a projection of it in
         * the active mode.
         */
        Object date;
        // 0 = Persian, 1 = Gregorian, 2 = Hijri
        int mode = 0;
        NumberPicker day;
        NumberPicker month;
        NumberPicker year;
        TextView selected;
        TextView equivalent;
        int wheelHeight;
        int frameHeight;
        /**
         * Tab index currently under the finger, kept apart from mode so paintTabs can highlight a
         * tab during a drag before it is chosen; it is set back to mode whenever a touch ends
         * without a switch.
         */
        int hover = 0;
        /**
         * True while the code itself sets wheel values, so the live listener skips capture and
         * does not read back a half-updated set of wheels.
         */
        boolean binding = false;
        LinearLayout tabs;
        final TextView[] tabText = new TextView[3];
        final View[] tabLine = new View[3];
        final LinearLayout[] tabBox = new LinearLayout[3];
        /**
         * Stays null until open assigns it, which is why render and capture check it before
         * running.
         */
        Runnable refreshToday;

        Dialog(Activity activity, Object initial, Object callback) {
            this.activity = activity;
            this.date = initial;
            this.callback = callback;
        }

        void open() throws Exception {
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            // Takes the larger of a 480dp floor and the screen height minus 54dp. At density 2 on
            // a 1600px screen this gives max(960, 1492) = 1492px; the wheel becomes max(308,
            // min(440, 477)) = 440px and the frame 440 + 58 = 498px.
            int availableHeight = Math.max(
                dpToPx(activity, 480),
                screen.heightPixels - dpToPx(activity, 54)
            );
            wheelHeight = Math.max(
                dpToPx(activity, 154),
                Math.min(dpToPx(activity, 220), (int) (availableHeight * 0.32f))
            );
            // The extra 29dp equals the column header height added in column, so the frame holds
            // both header and wheel.
            frameHeight = wheelHeight + dpToPx(activity, 29);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(shape(Ui.CARD, 22));
            root.setPadding(
                dpToPx(activity, 16),
                dpToPx(activity, 13),
                dpToPx(activity, 16),
                dpToPx(activity, 10)
            );

            LinearLayout topline = new LinearLayout(activity);
            topline.setGravity(Gravity.CENTER_VERTICAL);
            topline.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            TextView title = label("انتخاب تاریخ", 20, Ui.TEXT);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            topline.addView(title,
                new LinearLayout.LayoutParams(0, dpToPx(activity, 36), 1));

            TextView today = label("⌖ امروز", 12, Ui.SECONDARY);
            today.setBackground(shape(Ui.SURFACE_ALT, 10));
            topline.addView(today,
                new LinearLayout.LayoutParams(dpToPx(activity, 76), dpToPx(activity, 34)));
            root.addView(topline,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 38)));

            // Hides the "today" button when today is already selected.
            refreshToday = () -> {
                // Any reflective failure hides the button rather than offering a today that cannot
                // be computed. The comparison relies on the date class's equals.
                try {
                    Class<?> persianDateClass = Class.forName(
                        "com.ixtevik.shiftcalendar.core.PersianDate"
                    );
                    Object current = persianDateClass.getMethod("todayTehran").invoke(null);
                    today.setVisibility(date.equals(current) ? View.GONE : View.VISIBLE);
                } catch (Exception ignored) {
                    today.setVisibility(View.GONE);
                }
            };
            today.setOnClickListener(view -> {
                try {
                    Class<?> persianDateClass = Class.forName(
                        "com.ixtevik.shiftcalendar.core.PersianDate"
                    );
                    // Replaces date directly without capture; render then reloads the wheels in
                    // whatever mode is active.
                    date = persianDateClass.getMethod("todayTehran").invoke(null);
                    render();
                    refreshToday.run();
                } catch (Exception error) {
                    Log.e("IXTEVIK_DATE", "Today selection failed", error);
                }
            });

            TextView hint = label("روز، ماه و سال را بالا یا پایین بکشید", 12, Ui.MUTED);
            root.addView(hint,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 26)));

            tabs = new LinearLayout(activity);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            tabs.setBackground(shape(Ui.SURFACE_ALT, 13));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dpToPx(activity, 53)
            );
            tabParams.setMargins(0, dpToPx(activity, 7), 0, dpToPx(activity, 10));
            root.addView(tabs, tabParams);
            String[] tabTitles = {
                "شمسی",
                "میلادی",
                "قمری"
            };
            // Tab indexes 0, 1 and 2 match the values of mode; with the strip laid out right to
            // left, tab 0 sits rightmost.
            for (int index = 0; index < 3; index++) {
                tabBox[index] = tab(tabTitles[index], index);
                tabs.addView(tabBox[index],
                    new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            }
            // One listener on the whole strip picks the tab from the touch position. The tab boxes
            // are made non-clickable in tab, so events fall through to the strip.
            tabs.setOnTouchListener((view, event) -> handleTabs(event));

            selected = label("", 17, Ui.TEXT);
            selected.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            root.addView(selected,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 38)));

            FrameLayout frame = new FrameLayout(activity);
            root.addView(frame,
                new LinearLayout.LayoutParams(MATCH_PARENT, frameHeight));

            View slot = new View(activity);
            slot.setBackground(shape(Ui.SURFACE_ALT, 12));
            FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(
                MATCH_PARENT,
                dpToPx(activity, 52),
                Gravity.CENTER_VERTICAL
            );
            slotParams.setMargins(
                dpToPx(activity, 2),
                0,
                dpToPx(activity, 2),
                0
            );
            frame.addView(slot, slotParams);
            // Shifting by 14.5dp, half the 29dp header, centres the highlight slot on the wheels
            // rather than on the whole frame.
            slot.setTranslationY(dpToPx(activity, 14.5f));

            LinearLayout wheels = new LinearLayout(activity);
            wheels.setGravity(Gravity.CENTER);
            wheels.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            frame.addView(wheels,
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            // Mode starts at 0, so the first wheels read the date's own fields with Persian
            // ranges; wheel clamps any out-of-range value, and render later resets the ranges and
            // values for the active mode.
            Object loaded = date;
            day = wheel(
                1,
                31,
                read(loaded, "day")
            );
            month = wheel(
                1,
                12,
                read(loaded, "month")
            );
            year = wheel(
                1200,
                1700,
                read(loaded, "year")
            );

            // Uneven weights give the month column, which shows names, the most width.
            wheels.addView(column("روز", day),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.82f));
            wheels.addView(column("ماه", month),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.46f));
            wheels.addView(column("سال", year),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.05f));

            equivalent = label("", 13, Ui.MUTED);
            equivalent.setBackground(shape(Ui.CARD, 10));
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                MATCH_PARENT,
                dpToPx(activity, 68)
            );
            summaryParams.setMargins(0, dpToPx(activity, 8), 0, dpToPx(activity, 9));
            root.addView(equivalent, summaryParams);

            LinearLayout actions = new LinearLayout(activity);
            actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.addView(actions,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 50)));

            TextView confirm = label("تأیید تاریخ", 16, Color.WHITE);
            confirm.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            confirm.setBackground(shape(Ui.SECONDARY, 13));
            actions.addView(confirm, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

            TextView cancel = label("انصراف", 15, Ui.TEXT);
            cancel.setBackground(shape(Ui.SURFACE_ALT, 13));
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0,
                MATCH_PARENT,
                1
            );
            cancelParams.setMargins(dpToPx(activity, 8), 0, 0, 0);
            actions.addView(cancel, cancelParams);

            // Lets the content scroll when the capped window height is smaller than the card.
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(root);

            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(scroll)
                .create();

            // Capture runs first so the latest wheel values reach date before delivery; if either
            // step fails it shows a toast and the dialog stays open.
            confirm.setOnClickListener(view -> {
                if (capture() && deliver()) {
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(view -> dialog.dismiss());

            // Every wheel turn by the user updates date and the summary at once, so the today
            // button and the equivalents follow the wheels.
            NumberPicker.OnValueChangeListener live = (picker, oldValue, newValue) -> {
                if (!binding) {
                    capture();
                }
            };
            day.setOnValueChangedListener(live);
            month.setOnValueChangedListener(live);
            year.setOnValueChangedListener(live);

            // Runs before show so the month names, year range and day limit for mode 0 are set
            // when the dialog appears.
            render();
            dialog.show();
            // Sizing is applied after show, once the window exists. At density 3 on a 1080px-wide
            // screen the width is min(1080 - 48, 1350) = 1032px.
            Window window = dialog.getWindow();
            if (window != null) {
                int width = Math.min(
                    screen.widthPixels - dpToPx(activity, 16),
                    dpToPx(activity, 450)
                );
                int height = Math.min(
                    screen.heightPixels - dpToPx(activity, 34),
                    dpToPx(activity, 650)
                );
                // A transparent window background lets the rounded card drawable on root show its
                // corners.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(width, height);
                window.setGravity(Gravity.CENTER);
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
            }
        }

        LinearLayout tab(String text, int index) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            // Not clickable, so touches pass to the strip's listener in handleTabs instead of
            // being consumed here.
            layout.setClickable(false);

            TextView label = label(text, 15, Ui.TEXT);
            View line = new View(activity);
            line.setBackground(shape(Ui.SECONDARY, 3));

            layout.addView(label,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 40)));
            layout.addView(line,
                new LinearLayout.LayoutParams(
                    dpToPx(activity, 60),
                    dpToPx(activity, 3)
                ));

            tabText[index] = label;
            tabLine[index] = line;
            return layout;
        }

        // Maps touches on the tab strip to a tab index, honouring RTL layout.
        boolean handleTabs(MotionEvent event) {
            int action = event.getActionMasked();
            // Other actions are consumed with no change.
            if (
                action != MotionEvent.ACTION_DOWN &&
                action != MotionEvent.ACTION_MOVE &&
                action != MotionEvent.ACTION_UP &&
                action != MotionEvent.ACTION_CANCEL
            ) {
                return true;
            }

            // A cancelled gesture drops the hover highlight back onto the active tab.
            if (action == MotionEvent.ACTION_CANCEL) {
                hover = mode;
                paintTabs();
                return true;
            }

            // The floor of 1 avoids division by zero before the strip has been laid out. In
            // right-to-left layout x is mirrored: on a 300px strip, a touch at x = 50 becomes 250,
            // and 250 / 100 gives tab 2. The clamp keeps drags beyond either edge on tab 0 or 2.
            int tabWidth = Math.max(1, tabs.getWidth() / 3);
            float x = tabs.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? tabs.getWidth() - event.getX()
                : event.getX();
            int selectedTab = Math.max(
                0,
                Math.min(2, (int) (x / tabWidth))
            );
            hover = selectedTab;
            paintTabs();

            // The mode changes only on release, and only if capture succeeds, so date holds the
            // current wheel values before it is shown in another calendar; a failed capture keeps
            // the old mode.
            if (action == MotionEvent.ACTION_UP) {
                if (selectedTab != mode && capture()) {
                    mode = selectedTab;
                    hover = selectedTab;
                    render();
                } else {
                    hover = mode;
                    paintTabs();
                }
            }
            return true;
        }

        /**
         * The active tab shows its underline; the hovered tab gets a background and full scale,
         * and either one gets accent colour and bold text.
         */
        void paintTabs() {
            for (int index = 0; index < 3; index++) {
                boolean on = index == mode;
                boolean hot = index == hover;
                tabBox[index].setBackground(
                    hot
                        ? shape(
                            on
                                ? Ui.SURFACE_ALT
                                : Ui.CARD,
                            11
                        )
                        : null
                );
                tabText[index].setTextColor(
                    hot || on
                        ? Ui.SECONDARY
                        : Ui.MUTED
                );
                tabText[index].setTypeface(
                    Typeface.DEFAULT,
                    on || hot
                        ? Typeface.BOLD
                        : Typeface.NORMAL
                );
                tabLine[index].setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                tabBox[index].setScaleX(hot ? 1f : 0.98f);
                tabBox[index].setScaleY(hot ? 1f : 0.98f);
            }
        }

        LinearLayout column(String label, NumberPicker picker) {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);

            TextView header = label(label, 12, Ui.MUTED);
            column.addView(header,
                new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(activity, 29)));
            column.addView(picker,
                new LinearLayout.LayoutParams(MATCH_PARENT, wheelHeight));
            return column;
        }

        /**
         * Binding stays true for the whole body and is reset in finally, even when a conversion
         * throws and the error is only logged.
         */
        void render() {
            try {
                binding = true;
                Object shown = mode == 0
                    ? date
                    : mode == 1
                    ? greg(date)
                    : hijri(activity, date);

                int yearValue = read(shown, "year");
                int monthValue = read(shown, "month");
                int dayValue = read(shown, "day");
                // Clears the displayed names before resetting the range, because NumberPicker
                // expects the name array to cover the whole min–max range and the array is swapped
                // per mode.
                month.setDisplayedValues(null);
                month.setMinValue(1);
                month.setMaxValue(12);
                month.setDisplayedValues(
                    mode == 0
                        ? (String[]) Class.forName(
                            "com.ixtevik.shiftcalendar.core.PersianDate"
                        ).getField("MONTH_NAMES").get(null)
                        : mode == 1
                        ? GREGORIAN_MONTH_NAMES
                        : (String[]) Class.forName(
                            "com.ixtevik.shiftcalendar.core.HijriDate"
                        ).getField("MONTH_NAMES").get(null)
                );
                // The year range is set before setValue, so the year is not clamped to the
                // previous mode's range.
                if (mode == 0) {
                    year.setMinValue(1200);
                    year.setMaxValue(1700);
                } else if (mode == 1) {
                    year.setMinValue(1821);
                    year.setMaxValue(2321);
                } else {
                    year.setMinValue(1200);
                    year.setMaxValue(1900);
                }
                year.setValue(yearValue);
                month.setValue(monthValue);
                // The day limit comes from the month length in the active calendar, and a longer
                // day is clamped to it, for example 31 becomes 30 in a 30-day month.
                day.setMaxValue(days(activity, mode, yearValue, monthValue));
                day.setValue(Math.min(dayValue, day.getMaxValue()));
                hover = mode;
                paintTabs();
                summary();
                if (refreshToday != null) {
                    refreshToday.run();
                }
            } catch (Exception error) {
                Log.e("IXTEVIK_DATE", "Render", error);
            } finally {
                binding = false;
            }
        }

        /**
         * Reads the wheels in the active calendar and clamps the day to that month's length. For
         * example, Gregorian 2023, month 2 and day 31 give a maximum of 28, so both the day and
         * the wheel become 28.
         */
        boolean capture() {
            try {
                int yearValue = year.getValue();
                int monthValue = month.getValue();
                int maximum = days(activity, mode, yearValue, monthValue);
                int dayValue = Math.min(day.getValue(), maximum);
                // Guards the wheel updates so the change listener does not call capture again.
                binding = true;
                day.setMaxValue(maximum);
                day.setValue(dayValue);
                binding = false;

                // A conversion that rejects the values throws; the catch then shows a toast and
                // returns false, and date keeps its previous value.
                date = mode == 0
                    ? persian(yearValue, monthValue, dayValue)
                    : mode == 1
                    ? fromGregorian(yearValue, monthValue, dayValue)
                    : fromHijri(activity, yearValue, monthValue, dayValue);
                summary();
                if (refreshToday != null) {
                    refreshToday.run();
                }
                return true;
            } catch (Exception error) {
                // Resets binding in case the exception came after it was set.
                binding = false;
                Log.e("IXTEVIK_DATE", "Capture", error);
                Toast.makeText(activity, "تاریخ انتخاب\u200cشده معتبر نیست", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The first line shows day, month and year in the active calendar; the second line shows
         * the full date in all three calendars through their toString forms.
         */
        void summary() throws Exception {
            Object shown = mode == 0
                ? date
                : mode == 1
                ? greg(date)
                : hijri(activity, date);
            String calendar = mode == 0
                ? "شمسی"
                : mode == 1
                ? "میلادی"
                : "قمری";
            selected.setText(
                calendar
                    + ": "
                    + read(shown, "day")
                    + " / "
                    + read(shown, "month")
                    + " / "
                    + read(shown, "year")
            );
            equivalent.setText(
                "شمسی: "
                    + date.toString()
                    + "\nمیلادی: "
                    + greg(date).toString()
                    + "   ·   قمری: "
                    + hijri(activity, date).toString()
            );
        }

        // Invokes the callback's "onPicked" or "selected" method by reflection.
        boolean deliver() {
            try {
                Method target = null;
                // Public methods, including inherited ones, are searched first, then methods
                // declared on the callback's own class. The first method whose name matches is
                // used whatever its parameters, and it is called with date as the only argument;
                // setAccessible allows a non-public match.
                for (Method method : callback.getClass().getMethods()) {
                    if (method.getName().equals("onPicked") || method.getName().equals("selected")) {
                        target = method;
                        break;
                    }
                }
                if (target == null) {
                    for (Method method : callback.getClass().getDeclaredMethods()) {
                        if (method.getName().equals("onPicked") || method.getName().equals("selected")) {
                            target = method;
                            break;
                        }
                    }
                }
                if (target == null) {
                    throw new NoSuchMethodException("date callback");
                }
                target.setAccessible(true);
                target.invoke(callback, date);
                return true;
            } catch (Exception error) {
                Log.e("IXTEVIK_DATE", "Deliver", error);
                Toast.makeText(activity, "اعمال تاریخ انجام نشد", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * The start value is clamped into range, the wheel does not wrap from the last value to
         * the first, and blocking descendant focus keeps the inner text field from taking focus.
         */
        NumberPicker wheel(int minimum, int maximum, int value) {
            NumberPicker picker = new NumberPicker(activity);
            picker.setMinValue(minimum);
            picker.setMaxValue(maximum);
            picker.setValue(Math.max(minimum, Math.min(maximum, value)));
            picker.setWrapSelectorWheel(false);
            picker.setDescendantFocusability(
                NumberPicker.FOCUS_BLOCK_DESCENDANTS
            );
            try {
                // Looks up the picker's inner text field by the platform's resource id. If it is
                // not found, or a step throws, the styling is skipped and the picker keeps its
                // default look.
                int id = activity.getResources().getIdentifier(
                    "numberpicker_input",
                    "id",
                    "android"
                );
                EditText text = (EditText) picker.findViewById(id);
                if (text != null) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                    text.setTextColor(Ui.SECONDARY);
                    text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    text.setGravity(Gravity.CENTER);
                    // With no input type and no focus, the value cannot be typed and no keyboard
                    // opens.
                    text.setInputType(InputType.TYPE_NULL);
                    text.setFocusable(false);
                }
            } catch (Exception ignored) {
            }
            // These setters exist only from API 29; NumberPicker.setTextSize takes pixels, hence
            // the dp conversion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.setTextColor(Ui.TEXT);
                picker.setTextSize(dpToPx(activity, 18));
                picker.setSelectionDividerHeight(dpToPx(activity, 2));
            }
            return picker;
        }

        /**
         * The radius is given in dp and converted with the activity's density.
         */
        GradientDrawable shape(int color, int radius) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(dpToPx(activity, radius));
            return drawable;
        }

        TextView label(String text, int sizeSp, int color) {
            TextView label = new TextView(activity);
            label.setText(text);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            label.setTextColor(color);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            return label;
        }
    }

    /**
     * Rounds to the nearest pixel; 14.5dp at density 2.75 is 39.875, which becomes 40.
     */
    private static int dpToPx(Context context, float dp) {
        return Math.round(
            dp * context.getResources().getDisplayMetrics().density
        );
    }

    /**
     * Reads a public int field by name from any date object; the date objects in every mode are
     * read through their year, month and day fields.
     */
    private static int read(Object source, String field) throws Exception {
        return source.getClass().getField(field).getInt(source);
    }

    private static Object persian(int year, int month, int day) throws Exception {
        Class<?> persianDateClass = Class.forName(
            "com.ixtevik.shiftcalendar.core.PersianDate"
        );
        return persianDateClass
            .getConstructor(int.class, int.class, int.class)
            .newInstance(year, month, day);
    }

    /**
     * Converts through JalaliCalendar.toGregorian, found by the PersianDate parameter type.
     */
    private static Object greg(Object persianDate) throws Exception {
        Class<?> converter = Class.forName(
            "com.ixtevik.shiftcalendar.core.JalaliCalendar"
        );
        Class<?> persianDateClass = Class.forName(
            "com.ixtevik.shiftcalendar.core.PersianDate"
        );
        return converter
            .getMethod("toGregorian", persianDateClass)
            .invoke(null, persianDate);
    }

    private static Object fromGregorian(
        int year,
        int month,
        int day
    ) throws Exception {
        // Non-lenient calendar rejects invalid Gregorian dates.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month - 1, day);
        // Non-lenient validation happens only when a field is computed, so getTime throws for a
        // date such as 30 February; set itself does not check. The month is zero-based in
        // GregorianCalendar, hence month - 1 above.
        calendar.getTime();
        Class<?> converter = Class.forName(
            "com.ixtevik.shiftcalendar.core.JalaliCalendar"
        );
        return converter
            .getMethod("fromGregorian", int.class, int.class, int.class)
            .invoke(null, year, month, day);
    }

    /**
     * Conversion to Hijri goes through HijriResolver.resolve, which also receives a Context.
     */
    private static Object hijri(Context context, Object persianDate) throws Exception {
        Class<?> resolver = Class.forName(
            "com.ixtevik.shiftcalendar.hijri.HijriResolver"
        );
        Class<?> persianDateClass = Class.forName(
            "com.ixtevik.shiftcalendar.core.PersianDate"
        );
        return resolver
            .getMethod("resolve", Context.class, persianDateClass)
            .invoke(null, context, persianDate);
    }

    private static Object fromHijri(
        Context context,
        int year,
        int month,
        int day
    ) throws Exception {
        Class<?> resolver = Class.forName(
            "com.ixtevik.shiftcalendar.hijri.HijriResolver"
        );
        return resolver
            .getMethod(
                "fromHijri",
                Context.class,
                int.class,
                int.class,
                int.class
            )
            .invoke(null, context, year, month, day);
    }

    /**
     * Gives the month length in the calendar chosen by mode: 0 asks JalaliCalendar, 1 uses
     * GregorianCalendar's actual maximum (2024 month 2 gives 29), and any other value asks
     * HijriResolver with the context.
     */
    private static int days(
        Activity context,
        int mode,
        int year,
        int month
    ) throws Exception {
        if (mode == 0) {
            Class<?> converter = Class.forName(
                "com.ixtevik.shiftcalendar.core.JalaliCalendar"
            );
            return (Integer) converter
                .getMethod("daysInMonth", int.class, int.class)
                .invoke(null, year, month);
        }
        if (mode == 1) {
            return new GregorianCalendar(year, month - 1, 1)
                .getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        }
        Class<?> converter = Class.forName(
            "com.ixtevik.shiftcalendar.hijri.HijriResolver"
        );
        return (Integer) converter
            .getMethod(
                "daysInMonth",
                Context.class,
                int.class,
                int.class
            )
            .invoke(null, context, year, month);
    }

    private static final String CORE =
        "com.ixtevik.shiftcalendar.core.";

    /**
     * Twelve names shown by the month wheel in mode 1, in order for months 1 to 12.
     */
    private static final String[] GREGORIAN_MONTH_NAMES = {
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    };
}
