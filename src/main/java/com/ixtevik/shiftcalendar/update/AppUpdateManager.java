/*
 * Routes app updates by build. Store-bound builds hand off to the adapter in StoreIntents, while
 * the build whose build_channel string is "direct" can check a signed manifest, download an APK
 * and re-verify it before install. checkDirect and downloadVerifiedApk each run on a new thread
 * and report through a callback on that thread. A check yields a Result whose hash, size and
 * signer fields drive performDownload. A successful download writes a small proof file beside the
 * APK in the cache's updates folder, which validateDownloadedApk later rechecks; both methods are
 * static synchronized, so they share one class lock over those cached files.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.data.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Selects the installed package's store adapter and performs verified APK-only direct updates. */
public final class AppUpdateManager {
    public static final String BAZAAR_DEVELOPER_ID = "appmaker";
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; maybeCheckDirectInBackground
     * skips a check when the last one is more recent than this.
     */
    private static final long AUTO_CHECK_INTERVAL = 24L * 60L * 60L * 1000L;

    public enum Status { UP_TO_DATE, UPDATE_AVAILABLE, NOT_PUBLISHED, ERROR }

    /**
     * Outcome of a store or URL launch: opened is true only when startActivity returned without
     * throwing, and message holds the text to show in either case.
     */
    public static final class OpenResult {
        public final boolean opened;
        public final String message;

        OpenResult(boolean opened, String message) {
            this.opened = opened;
            this.message = message;
        }
    }

    /**
     * Immutable outcome of a direct check. For UP_TO_DATE and UPDATE_AVAILABLE every field comes
     * from the validated manifest, while NOT_PUBLISHED and results built by error carry zeros and
     * empty strings. performDownload accepts only UPDATE_AVAILABLE, and its sha256, size and
     * signer become the values the downloaded file must match.
     */
    public static final class Result {
        public final Status status;
        public final String message;
        public final int versionCode;
        public final String versionName;
        public final String changelog;
        public final String downloadUrl;
        public final String sha256;
        public final long size;
        public final String signingCertificateSha256;
        public final String publishedAt;

        Result(Status status, String message, int versionCode, String versionName, String changelog,
               String downloadUrl, String sha256, long size, String signingCertificateSha256,
               String publishedAt) {
            this.status = status;
            this.message = message;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.changelog = changelog;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.size = size;
            this.signingCertificateSha256 = signingCertificateSha256;
            this.publishedAt = publishedAt;
        }
    }

    public interface Callback {
        void onFinished(Result result);
    }

    public interface DownloadCallback {
        void onFinished(DownloadResult result);
    }

    /**
     * file is set only by success; error results always carry a null file, so callers must check
     * success before using it.
     */
    public static final class DownloadResult {
        public final boolean success;
        public final String message;
        public final File file;

        private DownloadResult(boolean success, String message, File file) {
            this.success = success;
            this.message = message;
            this.file = file;
        }

        static DownloadResult success(File file) {
            return new DownloadResult(
                    true,
                    "APK با موفقیت دریافت و اعتبارسنجی شد.",
                    file
            );
        }

        static DownloadResult error(String message) {
            return new DownloadResult(false, message, null);
        }
    }

    private AppUpdateManager() {
    }

    /**
     * The source comes from StoreIntents, not from saved settings, and is written back to Prefs on
     * each call so the stored value follows the installed build.
     */
    public static UpdateSource selectedSource(Context context) {
        UpdateSource source = StoreIntents.source();
        Prefs.setUpdateSource(context, source);
        return source;
    }

    public static List<UpdateSource> selectableSources(Context context) {
        return Collections.singletonList(StoreIntents.source());
    }

    private static boolean isMarketSource(UpdateSource source) {
        return source == UpdateSource.BAZAAR
                || source == UpdateSource.MYKET
                || source == UpdateSource.GALAXY;
    }

    public static boolean isDirectPolicyRestricted(Context context) {
        return "direct".equals(context.getString(R.string.build_channel));
    }

    public static boolean isGalaxyPolicyRestricted(Context context) {
        return "galaxy".equals(context.getString(R.string.build_channel));
    }

    public static boolean isMyketPolicyRestricted(Context context) {
        return "myket".equals(context.getString(R.string.build_channel));
    }

    public static boolean isMarketPolicyRestricted(Context context) {
        return false;
    }

    public static boolean isBazaarPolicyRestricted(Context context) {
        return "bazaar".equals(context.getString(R.string.build_channel));
    }

    public static boolean isPlayPolicyRestricted(Context context) {
        return "play".equals(context.getString(R.string.build_channel));
    }

    /** Opens the current source only; it never switches markets. */
    public static OpenResult openStore(Context context, UpdateSource source) {
        // Any source other than the build's own is refused before anything is launched, so a
        // caller cannot send the user to a different store.
        if (source != StoreIntents.source()) {
            return new OpenResult(false, "به‌روزرسانی فقط از منبع همین نسخه انجام می‌شود");
        }
        return StoreIntents.openStore(context);
    }

    /**
     * Only checks whether that package has a launcher entry; it does not depend on which source
     * this build uses.
     */
    public static boolean isBazaarAvailable(Context context) {
        return context.getPackageManager()
                .getLaunchIntentForPackage("com.farsitel.bazaar") != null;
    }

    public static OpenResult openBazaarReview(Context context) {
        if (StoreIntents.source() != UpdateSource.BAZAAR) {
            return new OpenResult(false, "این قابلیت در نسخه نصب‌شده فعال نیست");
        }
        return StoreIntents.openReview(context);
    }

    public static OpenResult openBazaarDeveloper(Context context) {
        if (StoreIntents.source() != UpdateSource.BAZAAR) {
            return new OpenResult(false, "این قابلیت در نسخه نصب‌شده فعال نیست");
        }
        return StoreIntents.openDeveloperPage(context);
    }

    public static boolean supportsReview(Context context) {
        return StoreIntents.supportsReview(context);
    }

    /**
     * Both conditions must hold: the build's source is GALAXY and StoreIntents reports review
     * support.
     */
    public static boolean isGalaxyReviewEligible(Context context) {
        return StoreIntents.source() == UpdateSource.GALAXY
                && StoreIntents.supportsReview(context);
    }

    public static boolean supportsDeveloperPage(Context context) {
        return StoreIntents.supportsDeveloperPage(context);
    }

    public static String activeStoreLabel(Context context) {
        return StoreIntents.source().label;
    }

    public static OpenResult openReview(Context context) {
        return StoreIntents.openReview(context);
    }

    public static OpenResult openDeveloperPage(Context context) {
        return StoreIntents.openDeveloperPage(context);
    }

    /** Opens a store through an explicit package when given, then through its fallback URL. */
    static OpenResult open(Context context, Uri uri, String packageName, String fallbackUrl) {
        // With an explicit package the launch throws ActivityNotFoundException when that app is
        // missing, which is what triggers the fallback URL below; with a null package Android may
        // choose any handler for the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        // NEW_TASK is needed because callers may pass an application context, which cannot start
        // an activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return new OpenResult(true, "منبع به‌روزرسانی باز شد");
        } catch (ActivityNotFoundException ignored) {
            // A null or blank fallback skips straight to the not-found message; for example a
            // fallbackUrl of "  " trims to empty, so no second launch is tried.
            if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
                try {
                    Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(fallback);
                    return new OpenResult(true, "صفحه وب منبع به‌روزرسانی باز شد");
                } catch (Exception fallbackError) {
                    return new OpenResult(false,
                            "برنامه یا مرورگر مناسب برای این منبع پیدا نشد");
                }
            }
            return new OpenResult(false, "برنامه فروشگاه مناسب روی دستگاه پیدا نشد");
        } catch (Exception unexpected) {
            return new OpenResult(false, "باز کردن منبع به‌روزرسانی ممکن نشد");
        }
    }

    public static void maybeCheckDirectInBackground(Context context) {
        // Order matters: the user setting, then the source, then the time gate, so opted-out users
        // and store builds never start a check.
        if (!Prefs.autoAppUpdate(context)) return;
        UpdateSource source = selectedSource(context);
        if (source != UpdateSource.DIRECT) return;
        long lastCheck = Prefs.lastAppCheck(context);
        // A lastCheck of 0 or less means no check is recorded, so one runs. Example: a check 10
        // hours ago gives 36,000,000 ms, below 86,400,000, so it returns; after 25 hours it
        // proceeds.
        if (lastCheck > 0 && System.currentTimeMillis() - lastCheck < AUTO_CHECK_INTERVAL) return;
        // Only UPDATE_AVAILABLE raises a notification; errors and up-to-date results are dropped
        // silently.
        checkDirect(context, result -> {
            if (result.status == Status.UPDATE_AVAILABLE) {
                AppUpdateNotifications.show(context, result);
            }
        });
    }

    public static void checkDirect(Context context, Callback callback) {
        // The application context is captured so the worker thread does not keep an activity
        // alive.
        Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            Result result = performDirectCheck(applicationContext);
            // The callback runs on the worker thread; callers that touch views must post back to
            // the main thread themselves.
            if (callback != null) callback.onFinished(result);
        }, "appmaker-shift-calendar-app-update").start();
    }

    private static Result performDirectCheck(Context context) {
        // Only the build whose channel string is "direct" may check; others get an ERROR result
        // with no network call and no change to the check time.
        if (!isDirectPolicyRestricted(context)) {
            return error("این نسخه فقط از فروشگاه مربوط به خود به‌روزرسانی می‌شود.");
        }
        // The timestamp is stored before the network call, so a failed check still counts toward
        // the 24-hour gate.
        Prefs.setLastAppCheck(context, System.currentTimeMillis());
        try {
            // Takes the manifest location and its signature location; anything this call throws is
            // sorted by the catch clauses at the end.
            JSONObject manifest = SecureUpdateTransport.getVerifiedManifest(
                    "https://update.vendor.example/v1/apps/shift-calendar/app/manifest.json",
                    "https://update.vendor.example/v1/apps/shift-calendar/app/manifest.sig"
            );
            UpdateValidation.identity(manifest, true);
            int versionCode = UpdateValidation.integer(manifest, "versionCode");
            String versionName = manifest.optString("versionName", "").trim();
            String publishedAt = manifest.optString("publishedAt", "").trim();
            // A versionCode below 1 or an empty versionName or publishedAt is reported as a
            // validation failure, not a network error.
            if (versionCode < 1 || versionName.isEmpty() || publishedAt.isEmpty()) {
                throw new SecurityException("مشخصات نسخه برنامه ناقص است");
            }
            JSONObject apk = manifest.getJSONObject("apk");
            String url = apk.optString("url", "").trim();
            String sha256 = apk.optString("sha256", "").trim();
            // Size ceiling 268435456 bytes is 256 × 1024 × 1024, the same cap used again for the
            // download and the proof.
            long size = UpdateValidation.size(apk, "size", 268435456L);
            String signer = apk.optString("signingCertificateSha256", "").trim();
            SecureUpdateTransport.requireHttpsHost(url, "downloads.appmaker.example");
            // The hash must pass isSha256, the size must lie in 1..268435456 and the signer
            // fingerprint must equal the pinned value; any miss throws SecurityException before
            // the version is compared.
            if (!SecureUpdateTransport.isSha256(sha256) || size < 1
                    || size > 268435456L
                    || !"5e24b4794a5c4b2fcc3a1f688706c779c64ec09b52a06d7b717cd7908c644104".equals(signer)) {
                throw new SecurityException("مشخصات امنیتی APK معتبر نیست");
            }
            String changelog = "";
            // The changelog is the first non-empty of fa, en and fr; a missing object or all-empty
            // entries leave an empty string.
            JSONObject changelogObject = manifest.optJSONObject("changelog");
            if (changelogObject != null) {
                changelog = changelogObject.optString("fa", "").trim();
                if (changelog.isEmpty()) changelog = changelogObject.optString("en", "").trim();
                if (changelog.isEmpty()) changelog = changelogObject.optString("fr", "").trim();
            }
            int current = currentVersionCode(context);
            // Equal versions count as up to date because isRemoteNewer is strictly greater; any
            // stored pending update is cleared so it is not offered again.
            if (!isRemoteNewer(versionCode, current)) {
                Prefs.clearPendingAppUpdate(context);
                return new Result(Status.UP_TO_DATE, "نسخه نصب‌شده به‌روز است.",
                        versionCode, versionName, changelog, url, sha256, size, signer, publishedAt);
            }
            // The pending record is saved before returning, so other code can read the offered
            // version without a fresh check.
            Prefs.setPendingAppUpdate(context, versionCode, versionName, changelog, url);
            return new Result(Status.UPDATE_AVAILABLE,
                    "نسخه جدید آماده دریافت است.", versionCode, versionName, changelog,
                    url, sha256, size, signer, publishedAt);
        } catch (SecureUpdateTransport.HttpStatusException httpError) {
            if (httpError.statusCode == 404) {
                Prefs.clearPendingAppUpdate(context);
                return new Result(Status.NOT_PUBLISHED,
                        "نسخه جدیدی روی سرور منتشر نشده است.", 0, "", "", "", "", 0, "", "");
            }
            // 429 adds a wait hint only when retryAfterSeconds is positive; for example 30 appends
            // a 30-second hint, while 0 appends nothing.
            if (httpError.statusCode == 429) {
                return error("تعداد درخواست‌ها موقتاً محدود شده است."
                        + (httpError.retryAfterSeconds > 0
                        ? " لطفاً حدود " + httpError.retryAfterSeconds
                        + " ثانیه بعد دوباره تلاش کنید."
                        : ""));
            }
            return error("سرور به‌روزرسانی پاسخ معتبر نداد (HTTP " + httpError.statusCode + ").");
        } catch (SecurityException security) {
            return error("اعتبارسنجی امنیتی اطلاعات به‌روزرسانی ناموفق بود.");
        } catch (Exception network) {
            return error("بررسی نسخه انجام نشد. اتصال اینترنت و دسترسی به سرور را بررسی کنید.");
        }
    }

    public static void downloadVerifiedApk(Context context, Result result, DownloadCallback callback) {
        Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            DownloadResult downloadResult = performDownload(applicationContext, result);
            if (callback != null) callback.onFinished(downloadResult);
        }, "appmaker-shift-calendar-apk-download").start();
    }

    /**
     * Synchronized on the class, so two downloads, or a download and validateDownloadedApk, cannot
     * work on the same cached files at once.
     */
    private static synchronized DownloadResult performDownload(Context context, Result result) {
        if (!isDirectPolicyRestricted(context)) {
            return DownloadResult.error(
                    "دریافت مستقیم بسته نصب در این نسخه مجاز نیست.");
        }
        // Only an UPDATE_AVAILABLE Result carries the URL, hash, size and signer this method
        // relies on.
        if (result == null || result.status != Status.UPDATE_AVAILABLE) {
            return DownloadResult.error("اطلاعات نسخه جدید معتبر نیست");
        }
        File dir = new File(context.getCacheDir(), "updates");
        File destination = new File(dir, "AppMaker-Taghvim-Shift-update.apk");
        File verified = new File(dir, "verified.json");
        // The old proof is deleted before downloading, so a failure part way never leaves a proof
        // paired with a partly written APK.
        verified.delete();
        try {
            int current = currentVersionCode(context);
            // The version is compared again because the app may have been updated since the Result
            // was produced.
            if (!isRemoteNewer(result.versionCode, current)) {
                throw new SecurityException("نسخه جدید نیست");
            }
            SecureUpdateTransport.requireHttpsHost(result.downloadUrl,
                    "downloads.appmaker.example");
            // Passes the URL, the target file, the same 256 MiB cap as the manifest check, the
            // accepted content types and a value of 120_000.
            SecureUpdateTransport.DownloadInfo info = SecureUpdateTransport.downloadToFile(
                    result.downloadUrl,
                    destination,
                    268435456L,
                    "application/vnd.android.package-archive, application/octet-stream",
                    120_000
            );
            // The size and hash measured during the download are compared with the manifest values
            // before the archive is parsed.
            UpdateValidation.downloaded(
                    info.size,
                    info.sha256,
                    result.size,
                    result.sha256,
                    268435456L
            );
            // The archive's package, version and signer are checked; only after that passes is the
            // proof written.
            verifyArchive(context, destination, result);
            // The proof records exactly what validateDownloadedApk must later find in the cached
            // APK.
            JSONObject proof = new JSONObject()
                    .put("versionCode", result.versionCode)
                    .put("size", result.size)
                    .put("sha256", result.sha256)
                    .put("signer", result.signingCertificateSha256);
            try (FileOutputStream output = new FileOutputStream(verified)) {
                output.write(proof.toString().getBytes(StandardCharsets.UTF_8));
                // sync forces the proof to storage before success is reported.
                output.getFD().sync();
            }
            return DownloadResult.success(destination);
        } catch (Exception error) {
            destination.delete();
            verified.delete();
            return DownloadResult.error(error instanceof SecurityException
                    ? "اعتبارسنجی APK دانلودشده ناموفق بود."
                    : "دانلود APK کامل نشد. اتصال اینترنت را بررسی کنید.");
        }
    }

    private static void verifyArchive(Context context, File apk, Result expected) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        // From API 28 the signing-certificate flag is requested; older releases only offer the
        // legacy signatures flag, matching the branch in archiveSignerSha256.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // A null PackageInfo means Android could not parse the file as an APK.
        if (archive == null) {
            throw new SecurityException("APK قابل خواندن نیست");
        }
        // getLongVersionCode exists only from API 28; earlier releases read the int field.
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
        // Passes the archive's package name, version and signer hash together with the expected
        // version and signer for comparison.
        UpdateValidation.archive(archive.packageName, archiveVersion,
                archiveSignerSha256(archive), expected.versionCode,
                expected.signingCertificateSha256);
    }

    /** Re-validates the cached APK against its verification record before installation. */
    public static synchronized void validateDownloadedApk(Context context, File apk) throws Exception {
        // Throws instead of returning an error, so callers must catch and abort the install.
        if (!isDirectPolicyRestricted(context)) {
            throw new SecurityException("Direct installer disabled");
        }
        File dir = new File(context.getCacheDir(), "updates");
        File expectedApk = new File(dir, "AppMaker-Taghvim-Shift-update.apk");
        // Canonical paths resolve symlinks and ".." segments, so only the single cached APK path
        // is accepted.
        if (!apk.getCanonicalFile().equals(expectedApk.getCanonicalFile())) {
            throw new SecurityException("Unexpected APK path");
        }
        try {
            byte[] proofBytes;
            try (FileInputStream input = new FileInputStream(new File(dir, "verified.json"))) {
                // The proof read is capped at 4096 bytes before parsing.
                proofBytes = SecureUpdateTransport.readLimited(input, 4096);
            }
            JSONObject proof = new JSONObject(
                    new String(proofBytes, StandardCharsets.UTF_8)
            );
            int remoteVersion = UpdateValidation.integer(proof, "versionCode");
            // If the installed app is already at or past the proof's version, the cached APK is
            // rejected, and the catch below deletes it.
            if (!isRemoteNewer(remoteVersion, currentVersionCode(context))) {
                throw new SecurityException("Stale APK");
            }
            long size = UpdateValidation.size(proof, "size", 268435456L);
            String sha256 = proof.getString("sha256");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The length is compared before hashing, so a resized file fails without being read.
            if (apk.length() != size) {
                throw new SecurityException("APK size changed");
            }
            try (FileInputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            // Lowercase hex with two digits per byte gives 64 characters for SHA-256; for example
            // byte -1 masks to 255 and prints as ff.
            StringBuilder hex = new StringBuilder();
            for (byte item : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            // The recomputed size and hash go through the same comparison the download used.
            UpdateValidation.downloaded(apk.length(), hex.toString(), size,
                    sha256, 268435456L);
            // A stand-alone Result carries only the proof's version, hash, size and signer into
            // verifyArchive, which reads just the version and signer.
            verifyArchive(context, apk, new Result(Status.UPDATE_AVAILABLE, "",
                    remoteVersion, "", "", "", sha256, size,
                    proof.getString("signer"), ""));
        } catch (Exception error) {
            // On any failure both the APK and the proof are deleted, then the original exception
            // is rethrown unchanged.
            apk.delete();
            new File(dir, "verified.json").delete();
            throw error;
        }
    }

    /**
     * Returns the SHA-256 of the single signing certificate as lowercase hex; APKs with zero or
     * several signers are refused. API 28+ reads the content signers from signingInfo, earlier
     * releases the signatures array.
     */
    private static String archiveSignerSha256(PackageInfo archive) throws Exception {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (archive.signingInfo == null) {
                throw new SecurityException("SigningInfo وجود ندارد");
            }
            signers = archive.signingInfo.getApkContentsSigners();
        } else {
            signers = archive.signatures;
        }
        if (signers == null || signers.length != 1) {
            throw new SecurityException("تعداد امضاکنندگان APK نامعتبر است");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        StringBuilder hex = new StringBuilder(64);
        for (byte item : digest) hex.append(String.format(Locale.US, "%02x", item & 0xff));
        return hex.toString();
    }

    /**
     * Strictly greater, so equal versions never count as an update; for example remote 42 and
     * current 42 give false.
     */
    static boolean isRemoteNewer(int remote, int current) {
        return remote > current;
    }

    public static int currentVersionCode(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        // Long version codes above Integer.MAX_VALUE are clamped, keeping comparisons with int
        // manifest versions in range; for example 5,000,000,000 becomes 2,147,483,647.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) Math.min(Integer.MAX_VALUE, packageInfo.getLongVersionCode())
                : packageInfo.versionCode;
    }

    /**
     * Error results zero every number and use empty strings, so callers never meet null fields.
     */
    private static Result error(String message) {
        return new Result(Status.ERROR, message, 0, "", "", "", "", 0, "", "");
    }
}
