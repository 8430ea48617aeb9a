/*
 * Keeps WorkManager's schedule for automatic calendar data updates in line with the user's
 * preferences. Each call removes work under one other unique name. It then cancels the update work
 * if auto-update is off, or enqueues a daily periodic CalendarUpdateWorker with a network
 * constraint taken from preferences.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixtevik.shiftcalendar.data.Prefs;

import java.util.concurrent.TimeUnit;

/** Durable, unique WorkManager scheduling for optional calendar automation. */
public final class CalendarUpdateScheduler {
    private static final String UNIQUE_WORK = "ixtevik-shift-calendar-data-update";

    private CalendarUpdateScheduler() {}

    public static void syncSchedule(Context context) {
        Context app = context.getApplicationContext();
        WorkManager manager = WorkManager.getInstance(app);
        // Work under this second name is always cancelled, so at most the UNIQUE_WORK entry stays
        // scheduled.
        manager.cancelUniqueWork("taghvimeshift-calendar-data-update");
        if (!Prefs.autoDataUpdate(app)) {
            manager.cancelUniqueWork(UNIQUE_WORK);
            return;
        }
        // Only the "wifi" setting requires an unmetered network; "ask" and every other value
        // accept any connection.
        NetworkType network = "wifi".equals(Prefs.updateNetwork(app))
                ? NetworkType.UNMETERED
                : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(network)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                CalendarUpdateWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();
        // UPDATE changes an existing entry's constraints in place, so repeated calls do not create
        // duplicates.
        manager.enqueueUniquePeriodicWork(UNIQUE_WORK,
                ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
