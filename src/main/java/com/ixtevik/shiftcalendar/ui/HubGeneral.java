/*
 * Builds the general settings cards into an existing scrolling screen and runs the backup and
 * restore flow through the system document picker. attach finds the scroll content under the given
 * root, removes the old settings/backup card, and puts a group of new cards in its place:
 * start-screen choice, work-calculation switch, calendar buttons and backup buttons, each writing
 * straight into one private preferences file or starting another screen. The backup buttons and
 * the public entry points start the picker with the SAVE or RESTORE request code, so the hosting
 * activity must pass its activity results to result(). result() then calls the reflectively loaded
 * backup service on a worker thread (restore only after a confirmation dialog) and reports the
 * outcome with a toast on the UI thread.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class HubGeneral {

    /**
     * Package prefixes for classes loaded by name through reflection; a renamed or moved class
     * fails only at run time, inside the caller's try.
     */
    private static final String CORE = "com.ixtevik.shiftcalendar.core.";
    private static final String DATA = "com.ixtevik.shiftcalendar.data.";
    /**
     * Request codes for the document picker; result() uses them both to claim a result and to pick
     * write or restore.
     */
    private static final int SAVE = 8911;
    private static final int RESTORE = 8912;

    private HubGeneral() {
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. 8 at density 2.75 gives 22.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Activity activity, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF233B54);
        view.setGravity(Gravity.RIGHT);
        view.setPadding(dp(activity, 8), dp(activity, 7), dp(activity, 8), dp(activity, 7));
        return view;
    }

    private static Button button(Activity activity, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF17486D);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The title TextView is always the card's first child and the card is appended to the parent
     * with an 11-unit bottom margin; attach's scan for old cards also looks for a first-child
     * TextView.
     */
    private static LinearLayout card(Activity activity, LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
        card.setBackgroundColor(0xFFEAF0F5);
        card.addView(text(activity, title, 17));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(activity, 11));
        parent.addView(card, params);
        return card;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("ixtevik_shift_calendar_preferences", Context.MODE_PRIVATE);
    }

    private static Object db(Activity activity) throws Exception {
        return Class.forName(DATA + "AppDatabase").getMethod("get", Context.class).invoke(null, activity);
    }

    private static Object now() throws Exception {
        return Class.forName(CORE + "PersianDate").getMethod("todayTehran").invoke(null);
    }

    private static Object pickDateObject(int year, int month, int day) throws Exception {
        return Class.forName(CORE + "PersianDate").getConstructor(int.class, int.class, int.class)
                .newInstance(year, month, day);
    }

    /**
     * Needs a ScrollView child of root whose first child is a LinearLayout; otherwise it returns
     * without changing anything.
     */
    public static void attach(Activity activity, LinearLayout root) {
        ScrollView scroll = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ScrollView) {
                scroll = (ScrollView) root.getChildAt(i);
                break;
            }
        }
        if (scroll == null || scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);

        int insert = -1;
        // Scans backwards so removing a child doesn't shift the indexes still to be checked; if
        // two matching cards sit at 3 and 6, both go and insert ends at 3, the smaller index.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View view = content.getChildAt(i);
            if (!(view instanceof LinearLayout) || ((LinearLayout) view).getChildCount() == 0
                    || !(((LinearLayout) view).getChildAt(0) instanceof TextView)) continue;
            String title = ((TextView) ((LinearLayout) view).getChildAt(0)).getText().toString();
            // Remove the existing settings/backup card and remember where it was to put the new cards there.
            if (title.contains("تنظیمات و پشتیبان") || title.contains("تنظیمات و پشتیبانی")) {
                content.removeViewAt(i);
                insert = i;
            }
        }
        // With no matching card, the new cards go at the end.
        if (insert < 0) insert = content.getChildCount();

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Clamped to the current child count so addView never gets an index past the end.
        content.addView(list, Math.min(insert, content.getChildCount()));

        LinearLayout startCard = card(activity, list, "صفحه شروع برنامه");

        String[] labels = {"تقویم ماهانه", "همه امکانات", "تقویم چهارشیفت", "کارکرد", "تنظیمات"};
        final String[] values = {"calendar", "features", "four_shift", "cardex", "settings"};
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(FancyDialogs.spinner(activity, labels));
        String current = prefs(activity).getString("default_screen", "calendar");
        int selected = 0;
        // The last match wins, and an unknown stored value leaves the first entry ("calendar")
        // selected; a stored "graphic" selects the "settings" entry.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current) || ("graphic".equals(current) && "settings".equals(values[i]))) selected = i;
        }
        // Set before the listener is attached, so this preselection is not handled by it.
        spinner.setSelection(selected, false);
        startCard.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 52)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes only when the choice differs from the stored one; with "graphic" stored,
                // a callback for the preselected entry rewrites it as "settings".
                if (!values[position].equals(prefs(activity).getString("default_screen", "calendar")))
                    prefs(activity).edit().putString("default_screen", values[position]).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        LinearLayout calc = card(activity, list, "تنظیم محاسبه کارکرد");
        Switch lunch = new Switch(activity);
        lunch.setText("کسر بازه ۱۲ تا ۱۳ از استراحت و مرخصی");
        lunch.setTextColor(0xFF233B54);
        lunch.setChecked(prefs(activity).getBoolean("exclude_lunch_hour", false));
        // Each toggle is saved at once with apply(); there is no separate save step.
        lunch.setOnCheckedChangeListener((button, checked) -> prefs(activity).edit().putBoolean("exclude_lunch_hour", checked).apply());
        calc.addView(lunch);

        LinearLayout calendars = card(activity, list, "تقویم و مناسبت‌ها");
        calendars.addView(button(activity, "تنظیم دستی تاریخ قمری", () -> hijri(activity)));
        calendars.addView(button(activity, "مناسبت‌های شخصی", () -> personal(activity)));

        LinearLayout backup = card(activity, list, "پشتیبان‌گیری و بازیابی");
        backup.addView(text(activity, "فایل پشتیبان حاوی الگوها، کارکرد، همکاران و مناسبت‌های شخصی است. بازیابی تنها بعد از تأیید انجام می‌شود.", 12));
        backup.addView(button(activity, "ساخت فایل پشتیبان", () -> document(activity, true)));
        backup.addView(button(activity, "بازیابی فایل پشتیبان", () -> document(activity, false)));
    }

    private static void hijri(Activity activity) {
        HijriCorrectionDialog.show(activity, null);
    }

    private static void personal(Activity activity) {
        activity.startActivity(new Intent(activity, PersonalEventsActivity.class));
    }

    /**
     * create picks a new JSON file with a suggested name, otherwise any file type can be opened;
     * the chosen URI comes back through result().
     */
    private static void document(Activity activity, boolean create) {
        Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(create ? "application/json" : "*/*");
        if (create) intent.putExtra(Intent.EXTRA_TITLE, "ShiftCalendar-Backup.json");
        try {
            activity.startActivityForResult(intent, create ? SAVE : RESTORE);
        } catch (Exception ignored) {
            Toast.makeText(activity, "مدیر فایل سازگار در دستگاه پیدا نشد", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public entry points so other screens can trigger the same actions; results still have to
     * reach result().
     */
    public static void openHijri(Activity activity) { hijri(activity); }

    public static void openPersonalEvents(Activity activity) { personal(activity); }

    public static void createBackup(Activity activity) { document(activity, true); }
    public static void restoreBackup(Activity activity) { document(activity, false); }

    /**
     * Returns false only for request codes other than SAVE and RESTORE, so the caller can route
     * them elsewhere; a cancelled or empty result still returns true and does nothing.
     */
    public static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE && requestCode != RESTORE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Wrapped in a Runnable so restore can wait for confirmation while save runs at once;
            // the service call runs off the UI thread.
            Runnable action = () -> new Thread(() -> {
                try {
                    Class<?> backup = Class.forName(DATA + "BackupService");
                    if (requestCode == SAVE) {
                        backup.getMethod("writeBackup", Context.class, Uri.class).invoke(null, activity, uri);
                    } else {
                        backup.getMethod("restore", Context.class, Uri.class).invoke(null, activity, uri);
                    }
                    activity.runOnUiThread(() -> {
                        // The thread can finish after the activity is gone, so the toast is
                        // skipped for a finishing or destroyed activity.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        Toast.makeText(activity, requestCode == SAVE ? "پشتیبان ساخته شد" : "بازیابی با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception exception) {
                    // Any failure, including a class or method the reflective lookup can't find,
                    // is logged and shown as one generic failure toast.
                    Log.e("IXTEVIK_BACKUP", "Operation failed", exception);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        Toast.makeText(activity, "عملیات پشتیبان‌گیری/بازیابی ناموفق بود", Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
            // Restore replaces current data, so nothing runs unless the positive button is
            // pressed; the negative button just closes the dialog.
            if (requestCode == RESTORE) {
                new AlertDialog.Builder(activity)
                        .setTitle("تأیید بازیابی")
                        .setMessage("بازیابی، اطلاعات فعلی مانند الگوها، کارکرد، همکاران و مناسبت‌ها را با داده‌های فایل جایگزین می‌کند. مطمئن هستید؟")
                        .setNegativeButton("انصراف", null)
                        .setPositiveButton("بازیابی", (dialog, which) -> action.run())
                        .show();
            } else {
                action.run();
            }
        }
        return true;
    }
}
