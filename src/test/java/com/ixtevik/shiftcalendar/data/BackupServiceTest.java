package com.ixtevik.shiftcalendar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;

    @Before
    public void freshDatabase() throws Exception {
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
    public void backupRestoresIntoAClearedDatabase() throws Exception {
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

        File file = File.createTempFile("backup", ".json");
        Uri uri = fileUri(file);
        BackupService.writeBackup(context, uri);
        assertEquals(StorageIdentity.BACKUP_FORMAT,
                new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("format"));

        db.deletePlan(a);
        db.deletePlan(b);
        db.getWritableDatabase().delete("cardex", "date = ?", new String[]{"1403/01/02"});
        db.getWritableDatabase().delete("cardex", "date = ?", new String[]{"1403/01/03"});
        db.deleteColleague(colleague.id);
        BackupService.restore(context, uri);

        assertEquals(2, db.plans().size());
        assertEquals(b, db.activePlan().id);
        assertEquals("ب", db.activePlan().team);
        assertEquals(2, db.cardexBetween(2460391, 2460392).size());
        CardexRecord read = db.cardex("1403/01/02");
        assertTrue(read.leave);
        assertEquals("10:00", read.leaveEnd);
        assertEquals("مریم", db.colleagues().get(0).name);
        assertEquals("021", new org.json.JSONArray(db.colleagues().get(0).extraPhonesJson).getJSONObject(0).getString("number"));
    }

    @Test
    public void restoreRefusesAnotherFormat() throws Exception {
        long id = db.savePlan(AppDatabaseTest.plan("الف", 2460390));
        File file = File.createTempFile("other", ".json");
        Files.write(file.toPath(), "{\"format\":\"other-app-backup\",\"plans\":[]}".getBytes(StandardCharsets.UTF_8));
        try {
            BackupService.restore(context, fileUri(file));
            fail("restore accepted another format");
        } catch (IllegalArgumentException expected) {
            assertEquals(id, db.plans().get(0).id);
        }
    }
}
