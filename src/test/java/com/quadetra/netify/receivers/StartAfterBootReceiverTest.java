/*
 * Sends ACTION_BOOT_COMPLETED to the app's receivers and checks the job scheduler. With the boot
 * preference unset, the receiver queues StartAfterBootService's job, and running that service's
 * work starts NetworkMonitoringService. With the preference set false, no job is pending.
 */
package com.quadetra.netify.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quadetra.netify.NetworkMonitoringService;
import com.quadetra.netify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAfterBootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JobScheduler boot() {
        // Idling delivers the broadcast to the manifest receiver before the scheduler is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void bootStartsMonitoringService() {
        // On this platform level, enqueueWork schedules a job under JOB_ID, so the queued work
        // shows up as a pending job.
        JobInfo job = boot().getPendingJob(StartAfterBootService.JOB_ID);
        assertEquals(StartAfterBootService.class.getName(), job.getService().getClassName());

        // Robolectric does not run scheduled jobs, so onHandleWork is called directly on a created
        // instance.
        Robolectric.buildService(StartAfterBootService.class).create().get()
                .onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NetworkMonitoringService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithPreferenceOffStartsNothing() {
        // Stored under the raw string resource, because this test never resolves the Constants
        // keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_behaviour_boot), false).commit();
        assertTrue(boot().getAllPendingJobs().isEmpty());
    }
}
