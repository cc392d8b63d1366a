/*
 * Restarts network monitoring after boot. Callers enqueue an intent here, and the queued job
 * launches NetworkMonitoringService.
 */
package com.quadetra.netify.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.quadetra.netify.NetworkMonitoringService;

public class StartAfterBootService extends JobIntentService {

    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartAfterBootService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Intent serviceIntent = new Intent(this, NetworkMonitoringService.class);
        // From Android O on, background code must use startForegroundService, and the started
        // service is then expected to call startForeground soon after starting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);
    }
}
