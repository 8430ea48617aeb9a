package com.ixtevik.shiftcalendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.AppStart;
import com.ixtevik.shiftcalendar.core.PersianDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Planner, to-do list and notebook, driven through their pages. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void plannerItemAsksForNotificationsIsReArmedAtLaunchAndRings() throws Exception {
        // The mode extra set to event opens the planner in its reminder mode.
        Activity page = Robolectric.buildActivity(PlannerActivity.class, new Intent(app, PlannerActivity.class).putExtra("mode", "event")).setup().get();
        // The label is matched exactly, including the two spaces after the plus sign.
        click(page.getWindow().getDecorView(), "+  یادآوری جدید");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("نوبت دندانپزشکی");
        // Only a title is entered, so the stored when is the form's default time, which must be
        // later than now.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject item = PersonalStore.all(app).optJSONObject(0);
        assertTrue(item.optLong("when") > System.currentTimeMillis());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);

        // A restart clears the alarm; the next launch arms it again.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // After cancelling, peek returns null, which shows no other alarm is left armed before the
        // launch.
        PersonalAlarm.cancel(app, item.optInt("id"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // WorkManager is set up first; opening LaunchActivity must then arm the alarm again at the
        // stored time.
        AppStart.initWorkManager(app);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(item.optLong("when"), alarm.triggerAtTime);
        assertEquals("com.ixtevik.shiftcalendar.PERSONAL_ALERT", shadowOf(alarm.operation).getSavedIntent().getAction());
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("نوبت دندانپزشکی", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Delivering the alert marks the stored item as fired.
        assertTrue(PersonalStore.get(app, item.optInt("id")).optBoolean("fired"));

        // 1403/01/01 08:30 in Tehran (UTC+03:30) is 2024-03-20 05:00 UTC; 23:30 the evening before is still 1402.
        TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
        assertEquals(1_710_910_800_000L, PlannerDateTime.millis(new PersianDate(1403, 1, 1), 8, 30, tehran));
        assertEquals(new PersianDate(1403, 1, 1), PlannerDateTime.jalali(1_710_910_800_000L, tehran));
        // Nine hours before 05:00 UTC is 20:00 UTC, which is 23:30 in Tehran and still the last
        // day of 1402.
        assertEquals(new PersianDate(1402, 12, 29), PlannerDateTime.jalali(1_710_910_800_000L - 9 * 3_600_000L, tehran));
    }

    @Test
    public void todoItemIsAddedDoneAndDeleted() {
        Activity page = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        find(root, EditText.class).get(0).setText("خرید نان");
        // Adding creates the first store item with the typed title, not yet done.
        click(root, "افزودن");
        JSONObject item = PersonalStore.all(app).optJSONObject(0);
        assertEquals("خرید نان", item.optString("title"));
        assertFalse(item.optBoolean("done"));

        // Clicking the item's own text toggles its done flag.
        click(root, "خرید نان");
        assertTrue(PersonalStore.get(app, item.optInt("id")).optBoolean("done"));
        // Delete asks for confirmation. After the positive button and an idle, the store is empty
        // and the list shows its empty-state line.
        click(root, "حذف");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PersonalStore.all(app).length());
        assertTrue(texts(root).contains("هنوز کاری ثبت نشده است."));
    }

    @Test
    public void privateNoteHidesItsTitleAndTextInTheList() {
        Activity page = Robolectric.buildActivity(NotebookActivity.class).setup().get();
        // The editor opens in the same window, so the decor view is searched again for its fields.
        click(page.getWindow().getDecorView(), "＋ یادداشت");
        View editor = page.getWindow().getDecorView();
        // The editor has more than one EditText, so each field is told apart by its hint.
        for (EditText field : find(editor, EditText.class)) {
            if ("عنوان یادداشت — الزامی".contentEquals(field.getHint())) field.setText("رمز صندوق");
            if ("اینجا بنویسید...".contentEquals(field.getHint())) field.setText("کد ۴۲۱۷");
        }
        // The first checkbox marks the note private.
        find(editor, CheckBox.class).get(0).setChecked(true);
        click(editor, "✓ ذخیره");

        List<String> shown = texts(page.getWindow().getDecorView());
        // The list shows a placeholder line for the note, and no shown text may contain its title
        // or the digits of its body.
        assertTrue(shown.toString(), shown.contains("1.  ◈  یادداشت خصوصی"));
        for (String text : shown) assertFalse(text, text.contains("رمز صندوق") || text.contains("۴۲۱۷"));
    }

    /**
     * Clicks the first TextView whose text matches exactly, then idles the looper. If none
     * matches, it fails and lists every text it saw.
     */
    private static void click(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no view " + text + " in " + texts(root));
    }

    /**
     * Collects texts depth-first. Buttons and EditTexts are included because they extend TextView.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    /**
     * Pre-order search: the root comes first, then each child subtree in index order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return out;
    }
}
