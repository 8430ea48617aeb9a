/*
 * Backup and restore run end to end through the general settings screen. The first test fills each
 * store the backup covers: plans with an active one, cardex rows, a colleague with extra phones, a
 * user event, a shift profile, a personal item and a notebook. It writes the backup through the
 * picker result, wipes those stores, restores from the same file and checks that every value came
 * back. The second test calls BackupService directly and expects a file with another format to be
 * refused before anything changes. File access goes through Robolectric's content resolver, and
 * the UI path polls for toasts because the job runs on another thread.
 */
package com.ixtevik.shiftcalendar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.ui.GeneralSettingsActivity;
import com.ixtevik.shiftcalendar.ui.NotebookActivity;
import com.ixtevik.shiftcalendar.ui.PersonalStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;

    @Before
    public void freshDatabase() throws Exception {
        // Shares AppDatabaseTest's reset so that this test's database is bound to its own
        // application.
        AppDatabaseTest.resetSingleton();
        db = AppDatabase.get(context);
    }

    /**
     * The file's own streams are registered for its Uri: Robolectric's ParcelFileDescriptor, which
     * ContentResolver opens for file Uris, needs --add-opens java.base/java.io on this JVM.
     */
    private Uri fileUri(File file) {
        Uri uri = Uri.fromFile(file);
        ShadowContentResolver resolver = Shadows.shadowOf(context.getContentResolver());
        // Each open returns a new stream on the file. FileOutputStream truncates, so the backup
        // replaces any earlier contents. IOException is wrapped because the supplier cannot throw
        // checked exceptions.
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    @Test
    public void backupFromTheSettingsTabRestoresIntoAClearedDatabase() throws Exception {
        long a = db.savePlan(AppDatabaseTest.plan("الف", 2460390));
        long b = db.savePlan(AppDatabaseTest.plan("ب", 2460392));
        db.activatePlan(b);
        CardexRecord leave = AppDatabaseTest.row("1403/01/02", 2460391);
        leave.leave = true;
        leave.leaveStart = "08:00";
        leave.leaveEnd = "10:00";
        db.saveCardexBatch(Arrays.asList(leave, AppDatabaseTest.row("1403/01/03", 2460392)));
        Colleague colleague = new Colleague();
        colleague.name = "مریم";
        colleague.extraPhonesJson = "[{\"label\":\"خانه\",\"number\":\"021\"}]";
        db.saveColleague(colleague);
        UserEvent birthday = new UserEvent();
        birthday.month = 7;
        birthday.day = 9;
        birthday.title = "تولد";
        db.saveUserEvent(birthday);
        ShiftPreferences.Profile day = ShiftPreferences.get(context, "D");
        // The D profile is rebuilt from its current values with a new title and the seventh
        // argument set to true. Restore must then bring back a changed profile, not whatever reset
        // leaves in place.
        ShiftPreferences.save(context, new ShiftPreferences.Profile("D", "صبح", day.shortTitle, day.startMinute, day.endMinute, day.color, true, day.reminder));
        // The returned id is the only handle on the personal item, and it is used again for remove
        // and get.
        int task = PersonalStore.save(context, new JSONObject().put("title", "خرید"));
        NotebookActivity.importJson(context, new JSONArray().put(new JSONObject().put("id", "n1").put("title", "دفتر")));

        File file = File.createTempFile("backup", ".json");
        Uri uri = fileUri(file);
        // setup runs the whole lifecycle, so the settings rows exist and can be clicked.
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        throughSettings(settings, "ساخت فایل پشتیبان", uri, "پشتیبان ساخته شد");
        // The top-level "format" field of the backup must equal StorageIdentity.BACKUP_FORMAT, the
        // same field the second test makes restore reject.
        assertEquals(StorageIdentity.BACKUP_FORMAT,
                new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("format"));

        db.deletePlan(a);
        db.deletePlan(b);
        // Cardex rows are removed by a direct delete on the "cardex" table, keyed by date.
        db.getWritableDatabase().delete("cardex", "date = ?", new String[]{"1403/01/02"});
        db.getWritableDatabase().delete("cardex", "date = ?", new String[]{"1403/01/03"});
        db.deleteColleague(colleague.id);
        // The event id is read back from the store, and only one event exists at this point.
        db.deleteUserEvent(db.allUserEvents().get(0).eventId);
        ShiftPreferences.reset(context);
        PersonalStore.remove(context, task);
        NotebookActivity.importJson(context, new JSONArray());
        throughSettings(settings, "بازیابی فایل پشتیبان", uri, "بازیابی با موفقیت انجام شد");

        assertEquals(2, db.plans().size());
        // Restore brings back plan b's id and its active mark, not just its fields.
        assertEquals(b, db.activePlan().id);
        assertEquals("ب", db.activePlan().team);
        assertEquals(2, db.cardexBetween(2460391, 2460392).size());
        CardexRecord read = db.cardex("1403/01/02");
        assertTrue(read.leave);
        assertEquals("10:00", read.leaveEnd);
        assertEquals("مریم", db.colleagues().get(0).name);
        assertEquals("021", new JSONArray(db.colleagues().get(0).extraPhonesJson).getJSONObject(0).getString("number"));
        assertEquals("تولد", db.allUserEvents().get(0).title);
        assertEquals("صبح", ShiftPreferences.get(context, "D").title);
        assertEquals("خرید", PersonalStore.get(context, task).getString("title"));
        assertEquals("دفتر", NotebookActivity.exportJson(context).getJSONObject(0).getString("title"));
    }

    /** The settings row asks for a file; the picked Uri comes back and HubGeneral runs the job on its own thread. */
    private static void throughSettings(GeneralSettingsActivity settings, String row, Uri uri, String done) throws Exception {
        // The row's label TextView may not take clicks itself, so the search climbs parents until
        // it finds a clickable view.
        View v = text(settings.getWindow().getDecorView(), row);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        // The picker request is caught instead of started, then answered with RESULT_OK and the
        // file Uri as its data, as a document picker would return.
        Shadows.shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A restore waits for its confirmation dialog.
        if (request.intent.getAction().equals(Intent.ACTION_OPEN_DOCUMENT)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    private static View text(View root, String text) {
        // A depth-first search returns the first exact match in view-tree order, or null.
        // contentEquals compares characters, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = text(((ViewGroup) root).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void restoreRefusesAnotherFormat() throws Exception {
        long id = db.savePlan(AppDatabaseTest.plan("الف", 2460390));
        File file = File.createTempFile("other", ".json");
        // The file is otherwise plausible, with an empty plans list; only its format differs.
        Files.write(file.toPath(), "{\"format\":\"other-app-backup\",\"plans\":[]}".getBytes(StandardCharsets.UTF_8));
        try {
            BackupService.restore(context, fileUri(file));
            fail("restore accepted another format");
        } catch (IllegalArgumentException expected) {
            // The existing plan is still there with its id, so the refusal happens before any
            // stored data is changed.
            assertEquals(id, db.plans().get(0).id);
        }
    }
}
