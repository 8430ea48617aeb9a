/*
 * Works out which app installed this package and maps it to a suggested update source. detect asks
 * the PackageManager for the installer name, using the install-source API from SDK 30 and the
 * older call below that, then compares the name with the four store constants. A match yields a
 * Detection marked as a known store. Anything else, including a failed lookup, yields
 * UpdateSource.DIRECT with knownStore false.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class InstallSourceDetector {
    public static final String PLAY_PACKAGE = "com.android.vending";
    public static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    public static final String MYKET_PACKAGE = "ir.mservices.market";
    public static final String GALAXY_PACKAGE = "com.sec.android.app.samsungapps";

    private InstallSourceDetector() {}

    /**
     * Immutable result whose packageName is never null, because an unknown installer is stored as
     * an empty string.
     */
    public static final class Detection {
        public final String packageName;
        public final String label;
        public final UpdateSource suggestedSource;
        public final boolean knownStore;

        Detection(String packageName, String label, UpdateSource source, boolean knownStore) {
            this.packageName = packageName;
            this.label = label;
            suggestedSource = source;
            this.knownStore = knownStore;
        }
    }

    public static Detection detect(Context context) {
        String installer = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception ignored) {
        }
        // A lookup failure leaves installer null, which fails every equals check below and reaches
        // the direct-install result.
        if (PLAY_PACKAGE.equals(installer)) return new Detection(installer, "گوگل‌پلی", UpdateSource.GOOGLE_PLAY, true);
        if (BAZAAR_PACKAGE.equals(installer)) return new Detection(installer, "بازار", UpdateSource.BAZAAR, true);
        if (MYKET_PACKAGE.equals(installer)) return new Detection(installer, "مایکت", UpdateSource.MYKET, true);
        if (GALAXY_PACKAGE.equals(installer)) return new Detection(installer, "Galaxy Store", UpdateSource.GALAXY, true);
        // A null or whitespace-only name gets the unknown-source label, and any other unmatched
        // name gets the other-source label; the untrimmed name is still kept as packageName.
        String label = installer == null || installer.trim().isEmpty() ? "نصب مستقیم یا منبع نامشخص" : "نصب مستقیم یا منبع دیگر";
        return new Detection(installer == null ? "" : installer, label, UpdateSource.DIRECT, false);
    }
}
