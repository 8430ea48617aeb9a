/*
 * Runs the periodic data update through DataUpdateManager.perform with autoAttempt set, so each
 * run's outcome is recorded in Prefs.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixtevik.shiftcalendar.data.Prefs;

public final class CalendarUpdateWorker extends Worker {
    public CalendarUpdateWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!Prefs.autoDataUpdate(context)) return Result.success();
        // The "ask" setting turns the run into a check only; any other value downloads and
        // installs.
        boolean autoDownload = !"ask".equals(Prefs.updateNetwork(context));
        DataUpdateManager.Result result = DataUpdateManager.perform(
                context, true, autoDownload);
        // WorkManager retries only retryable errors; all other outcomes, including failed
        // validation, count as done.
        return result.status == DataUpdateManager.Status.ERROR
                && result.retryable
                ? Result.retry()
                : Result.success();
    }
}
