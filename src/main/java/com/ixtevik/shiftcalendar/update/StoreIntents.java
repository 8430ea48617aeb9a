/*
 * Reports the direct update source and offers no store actions. Both support checks return false,
 * and every open call, including review and developer page, returns an unsuccessful OpenResult
 * with a fixed message.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;

final class StoreIntents {
    private StoreIntents() {}

    static UpdateSource source() {
        return UpdateSource.DIRECT;
    }

    static AppUpdateManager.OpenResult openReview(Context context) {
        return openStore(context);
    }

    static AppUpdateManager.OpenResult openDeveloperPage(Context context) {
        return openStore(context);
    }

    static boolean supportsReview(Context context) {
        return false;
    }

    static boolean supportsDeveloperPage(Context context) {
        return false;
    }

    /**
     * The false flag marks that nothing was opened; the message is for showing to the user.
     */
    static AppUpdateManager.OpenResult openStore(Context context) {
        return new AppUpdateManager.OpenResult(false,
                "برای دریافت نسخه جدید از دکمه بررسی به‌روزرسانی استفاده کنید");
    }
}
