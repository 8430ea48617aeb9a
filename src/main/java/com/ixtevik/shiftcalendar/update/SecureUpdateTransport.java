/*
 * Fetches a signed JSON manifest from one fixed HTTPS host, authenticates it, and downloads files
 * under hard byte caps. getVerifiedManifest reads the manifest and its signature envelope through
 * getHttps, then verifyRawManifest checks the envelope against the embedded RSA key before the
 * manifest is parsed. Every request goes through open, which turns off automatic redirects and
 * follows them by hand, re-checking scheme and host on each hop. downloadToFile streams to disk
 * while hashing with SHA-256 and deletes the file on any failure. readLimited and gunzipLimited
 * bound what is read into memory.
 */
package com.ixtevik.shiftcalendar.update;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** Verifies the pinned update manifest and streams downloads with strict size limits. */
final class SecureUpdateTransport {
    /**
     * getHttps accepts URLs only on this host, and redirects from it must stay on the same host.
     */
    private static final String UPDATE_HOST = "update.vendor.example";
    /**
     * The signature envelope must name this id, and pinnedPublicKey also refuses any other id.
     */
    private static final String MANIFEST_KEY_ID = "bf10bf6c3aacd97f";
    // Public signature-verification key.
    private static final String MANIFEST_PUBLIC_KEY_X509_B64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA30J4aaiRh+TcOxhytglFucK9FVpajoXuL8dOhRVPpCNK" +
                    "mrHIYYZBr7rScKc5Gnihst8zPiomR1gY+nQa7GzK328XDu+0ujt+qkHAWOGXAvuVLwHM8YHugXzOm48Dt893iJC0" +
                    "MJnYqalWAOWRxuKi6VADnpMCdEAxiquZPQtqluIeb+RV5lg2Eq329SbsiCG8umN7Pi/eI96f68PfKphKRiBJnuIT" +
                    "/y5+hiLkzHxVPBwDf6UmafXE1Rt8uFbisGaoM1UDoVt/XyQEJThcvOW8qLMODSHWIxwVHfA2c5hhh8NwUflO8+D4" +
                    "mbZAXtu1MZkJKYLxHdT4VMDOlDdhZFpY7yxUF17+OtTzREEj1xgLIANg3ntEL51sbFEiNPFb9fthPuwxK6zIaJs0" +
                    "xAF22c9HihEWq/npB55huobescjeOJd8zvaxOpvtQEQoxamINMxGnfhKVBv5VDxCHsRQTfB52tXGY9TTn6WHIhUd" +
                    "q4fah6KO0U/LNnZYdek53k86FuxJAgMBAAE=";
    /**
     * open starts at redirectCount 0 and throws once the count exceeds this value, so at most
     * three redirects are followed: counts 0 to 3 open a connection, and 4 fails.
     */
    private static final int MAX_REDIRECTS = 3;

    private SecureUpdateTransport() {}

    /**
     * Carries a non-2xx status out of open; retryAfterSeconds is 0 when Retry-After is missing, is
     * not a plain integer, or is negative.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;
        final int retryAfterSeconds;

        HttpStatusException(int statusCode, int retryAfterSeconds) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /**
     * Result of downloadToFile: the number of bytes written, their lowercase hex SHA-256, and the
     * URL reached after redirects.
     */
    static final class DownloadInfo {
        final long size;
        final String sha256;
        final String finalUrl;

        DownloadInfo(long size, String sha256, String finalUrl) {
            this.size = size;
            this.sha256 = sha256;
            this.finalUrl = finalUrl;
        }
    }

    /**
     * The transport caps of 64 KiB for the manifest and 4096 bytes for the envelope match the
     * limits that verifyRawManifestWithKey enforces, so an oversized response fails during the
     * fetch.
     */
    static JSONObject getVerifiedManifest(String manifestUrl, String signatureUrl) throws Exception {
        return verifyRawManifest(
                getHttps(manifestUrl, 64 * 1024, "application/json", 30_000),
                getHttps(signatureUrl, 4096, "application/json", 30_000));
    }

    static JSONObject verifyRawManifest(byte[] manifest, byte[] signatureEnvelope) throws Exception {
        return verifyRawManifestWithKey(manifest, signatureEnvelope,
                pinnedPublicKey(MANIFEST_KEY_ID));
    }

    /**
     * Takes the key as a parameter, so a caller can verify against a key other than the pinned
     * one. Each failed check throws SecurityException, so the caller gets either a parsed manifest
     * or an exception.
     */
    static JSONObject verifyRawManifestWithKey(
            byte[] manifest,
            byte[] signatureEnvelope,
            PublicKey key) throws Exception {
        // Sizes are checked first, so empty or oversized input never reaches the JSON parser.
        if (manifest == null || manifest.length == 0 || manifest.length > 64 * 1024) {
            throw new SecurityException("اندازه Manifest نامعتبر است");
        }
        if (signatureEnvelope == null || signatureEnvelope.length == 0
                || signatureEnvelope.length > 4096) {
            throw new SecurityException("اندازه امضای Manifest نامعتبر است");
        }
        JSONObject envelope = new JSONObject(new String(signatureEnvelope, StandardCharsets.UTF_8));
        // Only envelope schema version 1 is accepted.
        if (UpdateValidation.integer(envelope, "schemaVersion") != 1) {
            throw new SecurityException("نسخه ساختار امضا پشتیبانی نمی‌شود");
        }
        if (!"SHA256withRSA".equals(envelope.optString("algorithm"))) {
            throw new SecurityException("الگوریتم امضا نامعتبر است");
        }
        if (!"base64".equals(envelope.optString("encoding"))) {
            throw new SecurityException("Encoding امضا نامعتبر است");
        }
        // A missing keyId defaults to an empty string, which fails the comparison.
        String keyId = envelope.optString("keyId", "");
        if (!MANIFEST_KEY_ID.equals(keyId)) {
            throw new SecurityException("کلید امضا شناخته‌شده نیست");
        }
        String signatureText = envelope.optString("signature", "");
        // The pattern allows only standard Base64 characters, with at most two trailing '=' and no
        // whitespace or line breaks, so a line-wrapped signature is rejected before decoding.
        if (signatureText.isEmpty() || !signatureText.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new SecurityException("امضای Manifest وجود ندارد");
        }
        byte[] signature;
        try {
            signature = Base64.decode(signatureText, Base64.DEFAULT);
        } catch (IllegalArgumentException exception) {
            throw new SecurityException("Base64 امضا نامعتبر است", exception);
        }
        // The signature covers the raw manifest bytes as received, so any change to them, even
        // re-encoding or added whitespace, fails here.
        if (!verifySignature(key, manifest, signature)) {
            throw new SecurityException("امضای Manifest معتبر نیست");
        }
        // Parse only after byte-for-byte authentication completely succeeds.
        return new JSONObject(new String(manifest, StandardCharsets.UTF_8));
    }

    /**
     * Returns false for a signature that does not match; a malformed signature or an unusable key
     * can throw from the Signature API instead.
     */
    static boolean verifySignature(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Decodes the embedded X.509 public key text into an RSA key on every call, with no caching.
     */
    private static PublicKey pinnedPublicKey(String keyId) throws Exception {
        if (!MANIFEST_KEY_ID.equals(keyId)) {
            throw new SecurityException("کلید امضا Pin نشده است");
        }
        byte[] encoded = Base64.decode(MANIFEST_PUBLIC_KEY_X509_B64, Base64.DEFAULT);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * The declared length rejects an oversized response early. A missing length reports -1 and
     * passes that check, so readLimited still enforces maxBytes on the bytes actually received.
     */
    static byte[] getHttps(String url, int maxBytes, String accept, int timeoutMs)
            throws IOException {
        requireHttpsHost(url, UPDATE_HOST);
        HttpURLConnection connection = open(url, accept, timeoutMs, 0, UPDATE_HOST);
        try {
            if (contentLength(connection) > maxBytes) {
                throw new IOException("حجم پاسخ بیشتر از حد مجاز است");
            }
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input, maxBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unlike getHttps, the allowed host comes from urlText itself, so only redirects that stay on
     * that URL's host are followed.
     */
    static DownloadInfo downloadToFile(
            String urlText,
            File destination,
            long maxBytes,
            String accept,
            int timeoutMs) throws Exception {
        HttpURLConnection connection = open(
                urlText,
                accept,
                timeoutMs,
                0,
                new URL(urlText).getHost());
        // The connection is already open here but the try/finally starts later, so both early
        // failures disconnect it explicitly.
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            connection.disconnect();
            throw new IOException("پوشه فایل موقت ساخته نشد");
        }
        // Removing the stale file keeps output from mixing with older contents, and a failed
        // delete stops the download.
        if (destination.exists() && !destination.delete()) {
            connection.disconnect();
            throw new IOException("فایل موقت قبلی پاک نشد");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            if (contentLength(connection) > maxBytes) {
                throw new IOException("حجم فایل بیشتر از حد مجاز است");
            }
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    // The count is updated before hashing and writing, so an over-limit chunk is
                    // never written. For example, with maxBytes 100 and two 64-byte reads, the
                    // second read makes the total 128 and throws while the file holds 64 bytes;
                    // the catch below then deletes it.
                    total += read;
                    if (total > maxBytes) {
                        throw new IOException("حجم واقعی فایل بیشتر از حد مجاز است");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Syncing pushes the bytes to storage before the size and hash are returned, so
                // the caller sees a file that is already on disk.
                output.getFD().sync();
            }
            return new DownloadInfo(total, hex(digest.digest()),
                    connection.getURL().toExternalForm());
        } catch (Throwable failure) {
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
            // The partial file has already been removed when the original failure is rethrown
            // unchanged.
            throw failure;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The limit applies to decompressed bytes, not to the compressed file, so a small archive that
     * expands past maxBytes fails.
     */
    static byte[] gunzipLimited(File source, int maxBytes) throws IOException {
        try (InputStream file = new FileInputStream(source);
             InputStream decompressed = new GZIPInputStream(file)) {
            return readLimited(decompressed, maxBytes);
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Accepts exactly 64 lowercase hex characters, the form that hex produces; an uppercase digest
     * fails.
     */
    static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Port -1 means no port was given, which for https means 443. Any user-info part before the
     * host is refused.
     */
    static void requireHttpsHost(String urlText, String expectedHost) throws IOException {
        URL url = new URL(urlText);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !expectedHost.equalsIgnoreCase(url.getHost())
                || url.getUserInfo() != null
                || (url.getPort() != -1 && url.getPort() != 443)) {
            throw new IOException("نشانی سرور به‌روزرسانی معتبر نیست");
        }
    }

    private static HttpURLConnection open(
            String urlText,
            String accept,
            int timeoutMs,
            int redirectCount,
            String expectedHost) throws IOException {
        if (redirectCount > MAX_REDIRECTS) {
            throw new IOException("تعداد تغییر مسیر بیش از حد مجاز است");
        }
        URL url = new URL(urlText);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("فقط HTTPS مجاز است");
        }
        // Also covers a null expectedHost, which requireHttpsHost would not handle before calling
        // equalsIgnoreCase on it.
        if (expectedHost == null || !expectedHost.equalsIgnoreCase(url.getHost())) {
            throw new IOException("تغییر دامنه در مسیر به‌روزرسانی مجاز نیست");
        }
        requireHttpsHost(urlText, expectedHost);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(timeoutMs);
        // With automatic redirects off, each Location goes through the checks below and the
        // recursive call instead of being followed unchecked.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "ExampleVendor-TaghvimShift/1.0.0 (Android)");
        // getResponseCode sends the request and waits for the status line.
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IOException("تغییر مسیر بدون مقصد معتبر دریافت شد");
            }
            // Location may be relative and is resolved against the current URL, so a bare path
            // keeps the current host. The recursive call then checks the host and the redirect
            // limit again.
            URL nextUrl = new URL(url, location);
            if (!"https".equalsIgnoreCase(nextUrl.getProtocol())) {
                throw new IOException("تغییر مسیر ناامن رد شد");
            }
            return open(nextUrl.toExternalForm(), accept, timeoutMs, redirectCount + 1, expectedHost);
        }
        // Any status outside 2xx that is not a redirect becomes an HttpStatusException.
        if (status < 200 || status >= 300) {
            int retryAfter = parseRetryAfter(connection.getHeaderField("Retry-After"));
            connection.disconnect();
            throw new HttpStatusException(status, retryAfter);
        }
        return connection;
    }

    /**
     * getContentLengthLong exists from API 24 and handles lengths over 2 GiB, while older devices
     * use the int form; both report -1 when the length is unknown.
     */
    private static long contentLength(HttpURLConnection connection) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return connection.getContentLengthLong();
            }
            return connection.getContentLength();
        } catch (Throwable ignored) {
            return connection.getContentLength();
        }
    }

    /**
     * Parses only the delta-seconds form. An HTTP-date or other text gives 0, and negative values
     * are clamped to 0.
     */
    private static int parseRetryAfter(String value) {
        if (value == null) return 0;
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        // The initial capacity is capped at 32 KiB, so a large limit does not preallocate a large
        // buffer.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 32 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // A read of zero bytes adds nothing, so it is skipped before counting.
            if (read == 0) continue;
            total += read;
            if (total > maxBytes) {
                throw new IOException("حجم واقعی داده بیشتر از حد مجاز است");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * The mask value & 0xff turns each signed byte into 0 to 255, so -1 formats as "ff" rather
     * than as a sign-extended value. The output is lowercase with two characters per byte, which
     * is 64 characters for SHA-256.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return out.toString();
    }
}
