/*
 * Tests of the update path, each refusing its bad case with a SecurityException. They cover field
 * checks in UpdateValidation, signature envelopes in SecureUpdateTransport, the whole-or-nothing
 * pack swap in AtomicCalendarStore, CalendarUpdateWorker's result for each outcome, the daily
 * WorkManager job that UpdateCenterActivity switches, and a live HTTPS check against a local
 * update-server process. Signing keys are generated per test, so verification passes only when a
 * test hands over the matching public key; the built-in verifyRawManifest is expected to refuse
 * them. The live test replaces the process-wide default SSL socket factory and stops the server in
 * finally, restoring both even when an assertion fails.
 */
package com.ixtevik.shiftcalendar.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixtevik.shiftcalendar.AppStart;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.ui.UpdateCenterActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * The only package name the identity and archive checks accept.
     */
    private static final String PACKAGE = "com.ixtevik.shiftcalendar";
    /**
     * The key id put into envelopes that are meant to pass the key-id check.
     */
    private static final String PINNED_KEY_ID = "bf10bf6c3aacd97f";
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The repository singleton keeps the first test's application; each test here has its own. */
    @Before
    public void forgetRepository() throws Exception {
        // Cleared by reflection so EventRepository.get builds a new instance on this test's
        // application.
        Field instance = EventRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void eachManifestCheckRefusesItsBadCase() throws Exception {
        // 4294967296 is 2^32, one past any int value.
        JSONObject fields = new JSONObject(
                "{\"n\":7,\"text\":\"7\",\"fraction\":7.5,\"big\":4294967296,\"size\":100,\"zero\":0}");
        // Only a JSON integer that fits an int passes. Text, a fraction, an out-of-range number
        // and an absent key each throw, and the case name is the failure message.
        assertEquals(7, UpdateValidation.integer(fields, "n"));
        for (String bad : new String[]{"text", "fraction", "big", "missing"}) {
            assertThrows(bad, SecurityException.class, () -> UpdateValidation.integer(fields, bad));
        }
        // The limit is inclusive: 100 passes with limit 100 and fails with 99. Zero and text are
        // refused.
        assertEquals(100, UpdateValidation.size(fields, "size", 100));
        assertThrows(SecurityException.class, () -> UpdateValidation.size(fields, "size", 99));
        assertThrows(SecurityException.class, () -> UpdateValidation.size(fields, "zero", 100));
        assertThrows(SecurityException.class, () -> UpdateValidation.size(fields, "text", 100));

        JSONObject calendar = new JSONObject().put("packageName", PACKAGE).put("kind", "calendar");
        // With false the calendar kind passes; with true the same object is refused. A foreign
        // package name fails either way.
        UpdateValidation.identity(calendar, false);
        assertThrows(SecurityException.class, () -> UpdateValidation.identity(calendar, true));
        assertThrows(SecurityException.class, () -> UpdateValidation.identity(
                new JSONObject().put("packageName", "other.app").put("kind", "calendar"), false));

        // The first size and hash must equal the expected pair. Hex case is ignored, since
        // upper-case passes, and a null hash fails.
        UpdateValidation.downloaded(10, HASH.toUpperCase(), 10, HASH, 100);
        assertThrows(SecurityException.class, () -> UpdateValidation.downloaded(9, HASH, 10, HASH, 100));
        assertThrows(SecurityException.class, () -> UpdateValidation.downloaded(10, HASH.replace('0', '1'), 10, HASH, 100));
        assertThrows(SecurityException.class, () -> UpdateValidation.downloaded(10, null, 10, HASH, 100));
        // The last argument bounds the size: 200 fails against 100 even though both pairs agree.
        assertThrows(SecurityException.class, () -> UpdateValidation.downloaded(200, HASH, 200, HASH, 100));

        // Package name, size and hash are each checked in turn, with the same rules as the
        // download check.
        UpdateValidation.archive(PACKAGE, 5, HASH, 5, HASH);
        assertThrows(SecurityException.class, () -> UpdateValidation.archive("other.app", 5, HASH, 5, HASH));
        assertThrows(SecurityException.class, () -> UpdateValidation.archive(PACKAGE, 4, HASH, 5, HASH));
        assertThrows(SecurityException.class, () -> UpdateValidation.archive(PACKAGE, 5, HASH.replace('0', '1'), 5, HASH));
        assertThrows(SecurityException.class, () -> UpdateValidation.archive(PACKAGE, 5, null, 5, HASH));
    }

    @Test
    public void manifestSignatureHoldsOnlyForTheSignedBytesUnderThePinnedKeyId() throws Exception {
        // A fresh 3072-bit pair, so only this test's public key verifies the envelope.
        KeyPair key = rsaKey();
        byte[] manifest = ("{\"packageName\":\"" + PACKAGE + "\",\"kind\":\"calendar\"}").getBytes(StandardCharsets.UTF_8);
        byte[] envelope = envelope(key, manifest, PINNED_KEY_ID);
        // The manifest, the envelope and the matching public key pass, and the parsed manifest
        // comes back.
        assertEquals("calendar", SecureUpdateTransport.verifyRawManifestWithKey(
                manifest, envelope, key.getPublic()).getString("kind"));

        // A one-word change after signing breaks the signature.
        byte[] changed = new String(manifest, StandardCharsets.UTF_8).replace("calendar", "app")
                .getBytes(StandardCharsets.UTF_8);
        assertThrows(SecurityException.class, () -> SecureUpdateTransport.verifyRawManifestWithKey(
                changed, envelope, key.getPublic()));
        // A correct signature under a different key id is refused.
        assertThrows(SecurityException.class, () -> SecureUpdateTransport.verifyRawManifestWithKey(
                manifest, envelope(key, manifest, "0000000000000000"), key.getPublic()));
        // The app itself verifies with the maker's pinned key, which did not sign this.
        assertThrows(SecurityException.class, () -> SecureUpdateTransport.verifyRawManifest(manifest, envelope));
    }

    @Test
    public void aPackIsActivatedWholeOrRolledBack() throws Exception {
        // The installed pack file and its repository; replace writes there and then runs the
        // reload callback.
        File installed = EventRepository.installedFile(app);
        EventRepository repository = EventRepository.get(app);
        // Version 7 passes the canonical check for 7, so it is stored and activated.
        AtomicCalendarStore.replace(installed, pack(7), data -> EventRepository.validateCanonical(
                data, 7, 1405, 1406, "2026-12-01"), repository::reload);
        assertEquals(7, repository.info().dataVersion);

        // Bytes that are not the announced pack never reach the disk.
        assertThrows(SecurityException.class, () -> AtomicCalendarStore.replace(installed, pack(8),
                data -> EventRepository.validateCanonical(data, 9, 1405, 1406, "2026-12-01")));
        // A failed activation puts the earlier pack back.
        assertThrows(IllegalStateException.class, () -> AtomicCalendarStore.replace(installed, pack(8),
                data -> EventRepository.validateCanonical(data, 8, 1405, 1406, "2026-12-01"), () -> {
                    // Pack 8 passes its check, then activation throws. The store puts pack 7 back
                    // and lets the exception through. An earlier call with an expected version of
                    // 9 fails validation, so those bytes are never written.
                    repository.reload();
                    throw new IllegalStateException("activation");
                }));
        // Reading the disk again shows pack 7 in place.
        repository.reload();
        assertEquals(7, repository.info().dataVersion);
        // Only one file is left in the folder, so no temporary or backup file stays behind.
        assertEquals(1, installed.getParentFile().list().length);
    }

    @Test
    public void workerRetriesOnlyWhatMayPassLater() throws Exception {
        // With automatic updates off, the worker succeeds without checking, and the last-check
        // time stays 0.
        Prefs.setAutoDataUpdate(app, false);
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        assertEquals(0, Prefs.lastDataCheck(app));

        // No update host answers here: a network failure is retried.
        Prefs.setAutoDataUpdate(app, true);
        // A network failure may pass later, so it asks for a retry and stores a status message.
        assertEquals(ListenableWorker.Result.retry(), worker().doWork());
        assertEquals("بررسی یا دریافت بانک مناسبت‌ها انجام نشد. اتصال اینترنت را بررسی کنید.",
                Prefs.lastDataStatus(app));
    }

    @Test
    public void updateCentreDataSwitchMovesTheDailySchedule() throws Exception {
        // The daily job must be scheduled and unfinished before the switch is used.
        AppStart.initWorkManager(app);
        DataUpdateJobService.syncSchedule(app);
        assertFalse(dailyUpdate().isFinished());

        UpdateCenterActivity page = Robolectric.buildActivity(UpdateCenterActivity.class).setup().get();
        // The automatic-update switch row, found by its exact label.
        View autoData = find(page.getWindow().getDecorView(),
                "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0627\u0646\u06a9 \u062f\u0627\u062f\u0647");
        autoData.performClick();
        assertFalse(Prefs.autoDataUpdate(app));
        // Turning automatic updates off cancels the unique daily job; turning them on enqueues it
        // again.
        assertEquals(WorkInfo.State.CANCELLED, dailyUpdate());
        autoData.performClick();
        assertFalse(dailyUpdate().isFinished());
    }

    /**
     * Needs surefire's -Djdk.net.hosts.file=stubs/update-server/hosts and port 443 free (see
     * stubs/update-server/README.md). The stand-in cannot hold the maker's key, so it can only
     * show the answers for "nothing published" and for a manifest signed by someone else.
     */
    @Test
    public void updateCentreDataCheckAgainstTheStandIn() throws Exception {
        // The folder the server serves, under the app's cache directory.
        File folder = new File(app.getCacheDir(), "standin");
        Process server = startStandIn(folder);
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // HttpsURLConnection's default factory is process-wide, hence the restore in finally.
            HttpsURLConnection.setDefaultSSLSocketFactory(standInTrust());
            UpdateCenterActivity page = Robolectric.buildActivity(UpdateCenterActivity.class).setup().get();
            find(page.getWindow().getDecorView(),
                    "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627")
                    .performClick();
            // With nothing published, the check's dialog says so.
            assertEquals("بسته جدیدی برای بانک مناسبت‌ها روی سرور منتشر نشده است.", awaitDialogMessage());

            // The path under the served folder where the calendar manifest and its signature are
            // read from.
            File published = new File(folder, "v1/apps/shift-calendar/calendar");
            published.mkdirs();
            byte[] manifest = ("{\"packageName\":\"" + PACKAGE + "\",\"kind\":\"calendar\",\"dataVersion\":99}")
                    .getBytes(StandardCharsets.UTF_8);
            Files.write(new File(published, "manifest.json").toPath(), manifest);
            // Signed with the pinned key id but a key the app does not hold.
            Files.write(new File(published, "manifest.sig").toPath(), envelope(rsaKey(), manifest, PINNED_KEY_ID));
            // A failed signature will not pass on a later run, so the worker succeeds rather than
            // retries and records a security-failure status.
            assertEquals(ListenableWorker.Result.success(), worker().doWork());
            assertEquals("اعتبارسنجی امنیتی بانک مناسبت‌ها ناموفق بود.", Prefs.lastDataStatus(app));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.destroy();
            // Waits for the process to exit so that port 443 is free for later runs.
            server.waitFor();
        }
    }

    private CalendarUpdateWorker worker() {
        // Random id, empty input, no tags and a direct executor, so doWork runs on the calling
        // thread; the remaining collaborators are null.
        return new CalendarUpdateWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0,
                Runnable::run, null, null, null, null));
    }

    private WorkInfo.State dailyUpdate() throws Exception {
        // The unique work name that syncSchedule uses; exactly one entry is expected.
        List<WorkInfo> infos = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("ixtevik-shift-calendar-data-update").get();
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }

    private static View find(View view, String text) {
        // Depth-first; returns the first exact text match, or null when none exists.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The check runs on its own thread and posts its dialog to the main looper. */
    private static String awaitDialogMessage() throws Exception {
        // 400 tries of 50 ms bound the wait at 20 seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Each try first runs the main looper, so a dialog posted from the check's thread is
            // shown before it is read.
            if (dialog != null) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(50);
        }
        throw new AssertionError("no answer within 20 s");
    }

    /** Started from the project root, as its README says; it prints "serving" once listening. */
    private static Process startStandIn(File folder) throws Exception {
        // Runs the single-file source with this JVM's java launcher, passing the served folder and
        // port; stderr is merged into stdout.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/update-server/UpdateServer.java", folder.getPath(), "443")
                .redirectErrorStream(true).start();
        // The server's combined output as UTF-8 lines.
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        // readLine blocks until the server prints a line; lines before "serving" are kept for the
        // error.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("serving")) return server;
            seen.append(line).append('\n');
        }
        // The stream ended, so the process exited before listening.
        throw new AssertionError("stand-in did not start:\n" + seen);
    }

    /** The host's part: trust the stand-in's self-signed certificate. */
    private static SSLSocketFactory standInTrust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A trust store from the build output, relative to the working directory.
        try (InputStream in = new FileInputStream("target/update-server/standin-trust.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // Trust managers only, with no key managers, since the client presents no certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers and default randomness; only the trust managers are set.
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /** 3072 bits, the pinned key's size, so a signature under the wrong key fails as a mismatch. */
    private static KeyPair rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 3072-bit key matches the pinned key's size.
        generator.initialize(3072);
        return generator.generateKeyPair();
    }

    /** The envelope exactly as verifyRawManifestWithKey reads it. */
    private static byte[] envelope(KeyPair key, byte[] manifest, String keyId) throws Exception {
        // SHA-256 with RSA over exactly the manifest bytes given.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(manifest);
        // Schema version, algorithm, encoding, key id and the base64 signature, serialised as
        // UTF-8 JSON bytes.
        return new JSONObject().put("schemaVersion", 1).put("algorithm", "SHA256withRSA")
                .put("encoding", "base64").put("keyId", keyId)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] pack(int version) {
        // A pack with one holiday event whose dataVersion is the argument; coverage and published
        // fields match the values passed to validateCanonical.
        return ("{\"dataVersion\":" + version + ",\"coverageFrom\":1405,\"coverageTo\":1406,"
                + "\"publishedAt\":\"2026-12-01\",\"events\":[{\"date\":\"1405/09/25\",\"title\":\"آزمون\",\"holiday\":true}]}")
                .getBytes(StandardCharsets.UTF_8);
    }
}
