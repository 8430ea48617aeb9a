/*
 * Checks for, downloads and installs a newer calendar event data bank, reporting every outcome as
 * a Result rather than an exception. perform fetches the manifest through SecureUpdateTransport
 * and checks its fields. It compares dataVersion with the installed EventRepository version and
 * either stops there or downloads the gzip payload. The payload is checked against the declared
 * size and hash, decompressed, and installed through AtomicCalendarStore with a reload check.
 * check and preview run perform on a new thread and call the callback on that same thread, not on
 * the main thread. When autoAttempt is true, every result is also recorded through
 * Prefs.recordDataCheck.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;

import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.events.EventRepository;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public final class DataUpdateManager {

    /**
     * Cap of 16,777,216 bytes, applied to the declared payload size and to the compressed
     * download.
     */
    private static final long MAX_PAYLOAD_BYTES = 16L * 1024 * 1024;

    public enum Status {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        INSTALLED,
        NOT_PUBLISHED,
        ERROR
    }

    public interface Callback {
        void onFinished(Result result);
    }

    /**
     * Immutable outcome of one perform call; status decides which fields carry data.
     */
    public static final class Result {
        public final Status status;
        public final String message;
        public final int dataVersion;
        public final String version;
        public final int coverageFrom;
        public final int coverageTo;
        public final long size;
        public final String publishedAt;
        public final String payloadUrl;
        public final String sha256;
        public final String changelog;
        public final boolean retryable;

        Result(Status status, String message, int dataVersion,
               int coverageFrom, int coverageTo, long size, String publishedAt,
               String payloadUrl, String sha256, boolean retryable) {
            this.status = status;
            this.message = message;
            this.dataVersion = dataVersion;
            // For example, dataVersion 7 gives "7", while 0 from notPublished or error gives "".
            this.version = dataVersion > 0 ? String.valueOf(dataVersion) : "";
            this.coverageFrom = coverageFrom;
            this.coverageTo = coverageTo;
            this.size = size;
            // Null strings become "", so readers can skip null checks on these fields.
            this.publishedAt = publishedAt == null ? "" : publishedAt;
            this.payloadUrl = payloadUrl == null ? "" : payloadUrl;
            this.sha256 = sha256 == null ? "" : sha256;
            this.changelog = "";
            this.retryable = retryable;
        }

        static Result upToDate(String message, int dataVersion,
                               int from, int to, long size, String publishedAt) {
            return new Result(Status.UP_TO_DATE, message, dataVersion,
                    from, to, size, publishedAt, "", "", false);
        }

        static Result available(String message, int dataVersion,
                                int from, int to, long size, String publishedAt,
                                String payloadUrl, String sha256) {
            return new Result(Status.UPDATE_AVAILABLE, message,
                    dataVersion, from, to, size, publishedAt, payloadUrl, sha256, false);
        }

        static Result installed(String message, int dataVersion,
                                int from, int to, long size, String publishedAt) {
            return new Result(Status.INSTALLED, message, dataVersion,
                    from, to, size, publishedAt, "", "", false);
        }

        /**
         * Number fields are zero and string fields empty, since no manifest data applies.
         */
        static Result notPublished(String message) {
            return new Result(Status.NOT_PUBLISHED, message, 0, 0, 0, 0, "", "", "", false);
        }

        static Result error(String message, boolean retryable) {
            return new Result(Status.ERROR, message, 0, 0, 0, 0, "", "", "", retryable);
        }
    }

    private DataUpdateManager() {}

    /**
     * Passes autoDownload true, so a newer bank is installed straight away instead of only being
     * reported.
     */
    public static void check(Context context, boolean autoAttempt, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Result result = perform(app, autoAttempt, true);
            if (callback != null) callback.onFinished(result);
        }, "vendor-shift-calendar-data-update").start();
    }

    /**
     * Passes autoDownload false, so it never downloads; with autoAttempt true its outcome is still
     * recorded in Prefs.
     */
    public static void preview(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Result result = perform(app, true, false);
            if (callback != null) callback.onFinished(result);
        }, "vendor-shift-calendar-data-preview").start();
    }

    /**
     * Static synchronized, so a worker run and a user-started check never download or install at
     * the same time. The order is fixed: manifest checks, version comparison, download,
     * decompression, then atomic install.
     */
    static synchronized Result perform(Context context, boolean autoAttempt, boolean autoDownload) {
        try {
            JSONObject root = SecureUpdateTransport.getVerifiedManifest(
                    "https://update.vendor.example/v1/apps/shift-calendar/calendar/manifest.json",
                    "https://update.vendor.example/v1/apps/shift-calendar/calendar/manifest.sig");
            UpdateValidation.identity(root, false);
            int dataVersion = UpdateValidation.integer(root, "dataVersion");
            int coverageFrom = UpdateValidation.integer(root, "coverageFrom");
            int coverageTo = UpdateValidation.integer(root, "coverageTo");
            String publishedAt = root.optString("publishedAt", "").trim();
            // Accepted ranges are dataVersion at least 1 and 1200 ≤ coverageFrom ≤ coverageTo ≤
            // 2000, with a non-blank publishedAt. For example, coverageFrom 1300 with coverageTo
            // 1299 is rejected.
            if (dataVersion < 1 || coverageFrom < 1200 || coverageTo < coverageFrom
                    || coverageTo > 2000 || publishedAt.isEmpty()) {
                throw new SecurityException("مشخصات بانک داده نامعتبر است");
            }
            JSONObject payload = root.getJSONObject("payload");
            String rawUrl = payload.optString("url", "").trim();
            String compression = payload.optString("compression", "").trim();
            String payloadSha256 = payload.optString("sha256", "").trim();
            long payloadSize = UpdateValidation.size(payload, "size",
                    MAX_PAYLOAD_BYTES);
            SecureUpdateTransport.requireHttpsHost(rawUrl, "update.vendor.example");
            URL parsed = new URL(rawUrl);
            // Ties the file name to the manifest version: dataVersion 12 requires a URL path
            // ending in "/events-12.json.gz".
            String expectedSuffix = "/events-" + dataVersion + ".json.gz";
            if (!parsed.getPath().endsWith(expectedSuffix)) {
                throw new SecurityException("نام بسته بانک نامعتبر است");
            }
            // Only gzip payloads are accepted, with a well-formed SHA-256 string and a size from 1
            // byte up to the cap.
            if (!"gzip".equals(compression)
                    || !SecureUpdateTransport.isSha256(payloadSha256)
                    || payloadSize < 1
                    || payloadSize > MAX_PAYLOAD_BYTES) {
                throw new SecurityException("مشخصات امنیتی بسته بانک داده معتبر نیست");
            }
            int local = EventRepository.get(context).info().dataVersion;
            // Equal versions count as up to date, so remote 5 against local 5 returns UP_TO_DATE
            // without downloading.
            if (!isRemoteNewer(dataVersion, local)) {
                Result result = Result.upToDate("بانک مناسبت‌ها به‌روز است.", dataVersion,
                        coverageFrom, coverageTo, payloadSize, publishedAt);
                if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
                return result;
            }
            // The UPDATE_AVAILABLE result carries the payload URL and hash, which the other
            // results leave empty.
            if (!autoDownload) {
                Result result = Result.available("نسخه جدید بانک مناسبت‌ها آماده دریافت است.",
                        dataVersion, coverageFrom, coverageTo, payloadSize, publishedAt,
                        rawUrl, payloadSha256);
                if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
                return result;
            }

            // The compressed file lives in the cache directory, named after the version.
            File directory = new File(context.getCacheDir(), "calendar-update");
            File gzip = new File(directory, "events-" + dataVersion + ".json.gz");
            SecureUpdateTransport.DownloadInfo info = SecureUpdateTransport.downloadToFile(
                    rawUrl, gzip, MAX_PAYLOAD_BYTES,
                    "application/gzip, application/octet-stream", 120000);
            byte[] canonical;
            // The downloaded file is deleted whether the size/hash check and decompression succeed
            // or throw. Decompressed output is capped at 67,108,864 bytes, four times the
            // compressed cap.
            try {
                UpdateValidation.downloaded(info.size, info.sha256, payloadSize,
                        payloadSha256, MAX_PAYLOAD_BYTES);
                canonical = SecureUpdateTransport.gunzipLimited(gzip, 64 * 1024 * 1024);
            } finally {
                gzip.delete();
            }
            try {
                // The validator checks the decompressed bytes against the manifest's version,
                // coverage and publishedAt before any file changes. Activation reloads the
                // repository and throws if the loaded version or coverage differs, which makes
                // AtomicCalendarStore roll the file back.
                AtomicCalendarStore.replace(EventRepository.installedFile(context), canonical,
                        data -> EventRepository.validateCanonical(
                                data, dataVersion, coverageFrom, coverageTo, publishedAt),
                        () -> {
                            EventRepository.get(context).reload();
                            EventRepository.PackInfo installed = EventRepository.get(context).info();
                            if (installed.dataVersion != dataVersion
                                    || installed.coverageFrom != coverageFrom
                                    || installed.coverageTo != coverageTo)
                                throw new SecurityException("فعال‌سازی بانک داده تأیید نشد");
                        });
            } catch (Exception replacementFailure) {
                // Reloads once more after any failure, so the repository matches the file now on
                // disk after rollback rather than whatever activation loaded.
                EventRepository.get(context).reload();
                throw replacementFailure;
            }
            // Only an actual installation records the check with the third argument true.
            Result result = Result.installed("بانک مناسبت‌ها با موفقیت به‌روزرسانی شد.",
                    dataVersion, coverageFrom, coverageTo, payloadSize, publishedAt);
            if (autoAttempt) Prefs.recordDataCheck(context, result.message, true);
            return result;
        } catch (SecureUpdateTransport.HttpStatusException e) {
            // A 404 means nothing is published and is not treated as an error.
            if (e.statusCode == 404) {
                Result result = Result.notPublished("بسته جدیدی برای بانک مناسبت‌ها روی سرور منتشر نشده است.");
                if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
                return result;
            }
            // Retryable only for 429 or 500 and above: 503 is retried, while 403 is reported once
            // and not retried.
            Result result = Result.error(e.statusCode == 429
                    ? "تعداد درخواست‌ها موقتاً محدود شده است."
                    : "سرور بانک مناسبت‌ها پاسخ معتبر نداد (HTTP " + e.statusCode + ").",
                    e.statusCode == 429 || e.statusCode >= 500);
            if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
            return result;
        } catch (SecurityException e) {
            Result result = Result.error("اعتبارسنجی امنیتی بانک مناسبت‌ها ناموفق بود.", false);
            if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
            return result;
        } catch (Exception e) {
            // Any other failure, such as network or JSON errors, or a failed rollback, is marked
            // retryable.
            Result result = Result.error("بررسی یا دریافت بانک مناسبت‌ها انجام نشد. اتصال اینترنت را بررسی کنید.", true);
            if (autoAttempt) Prefs.recordDataCheck(context, result.message, false);
            return result;
        }
    }

    /**
     * Strictly greater: a remote version equal to or lower than the local one never triggers a
     * download.
     */
    static boolean isRemoteNewer(int remote, int local) {
        return remote > local;
    }

}
