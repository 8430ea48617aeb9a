package com.ixtevik.shiftcalendar.update;

import org.json.JSONObject;

/** Field checks shared by the update manifests; every failed check throws SecurityException. */
final class UpdateValidation {
    private static final String PACKAGE = "com.ixtevik.shiftcalendar";

    private UpdateValidation() {}

    /** A whole JSON number in int range; strings, fractions and missing fields are refused. */
    static int integer(JSONObject object, String field) {
        Object value = object.opt(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new SecurityException("فیلد " + field + " عدد صحیح نیست");
        }
        long number = ((Number) value).longValue();
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new SecurityException("فیلد " + field + " خارج از محدوده است");
        }
        return (int) number;
    }

    /** A byte count from 1 to max. */
    static long size(JSONObject object, String field, long max) {
        Object value = object.opt(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new SecurityException("اندازه " + field + " نامعتبر است");
        }
        long size = ((Number) value).longValue();
        if (size < 1 || size > max) throw new SecurityException("اندازه " + field + " نامعتبر است");
        return size;
    }

    /** The manifest must name this app, and the kind of file it describes: the app or the calendar data. */
    static void identity(JSONObject manifest, boolean app) {
        if (!PACKAGE.equals(manifest.optString("packageName"))
                || !(app ? "app" : "calendar").equals(manifest.optString("kind"))) {
            throw new SecurityException("Manifest مربوط به این برنامه نیست");
        }
    }

    /** What was downloaded must have the announced size and SHA-256. */
    static void downloaded(long size, String sha256, long expectedSize, String expectedSha256, long max) {
        if (size < 1 || size > max || size != expectedSize
                || sha256 == null || !sha256.equalsIgnoreCase(expectedSha256)) {
            throw new SecurityException("فایل دریافت‌شده با Manifest یکسان نیست");
        }
    }

    /** The APK must be this package, at the announced version, signed by the pinned signer. */
    static void archive(String packageName, long versionCode, String signerSha256,
                        int expectedVersionCode, String expectedSignerSha256) {
        if (!PACKAGE.equals(packageName) || versionCode != expectedVersionCode
                || signerSha256 == null || !signerSha256.equalsIgnoreCase(expectedSignerSha256)) {
            throw new SecurityException("APK با نسخه اعلام‌شده یکسان نیست");
        }
    }
}
