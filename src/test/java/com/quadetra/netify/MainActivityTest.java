/*
 * Runs the launch path from start to end. It resolves the launcher intent from the manifest and
 * builds MainActivity with it. It then checks the preference screen and its support action bar,
 * starts the service the activity asked for, and confirms that the service runs in the foreground.
 * serviceRunning is a static flag shared by the whole process. For that reason the test clears it
 * first, and a second launch then leaves no new start request.
 */
package com.quadetra.netify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.MultiSelectListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Starts the app the way the launcher does: the manifest's launch intent, then the service it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsSettingsAndStartsService() {
        NetworkMonitoringService.serviceRunning = null; // a new process, whatever earlier tests started
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Resolved from the activity so that the Constants keys read below are not null.
        Constants.resolvePreferences(activity);
        assertNotNull(activity.getSupportActionBar());
        for (String key : new String[]{Constants.PREF_NOTIFICATION_WIFI, Constants.PREF_NOTIFICATION_CELLULAR,
                Constants.PREF_NOTIFICATION_NONE, Constants.PREF_BEHAVIOUR_BOOT, Constants.PREF_LOG_ENABLE, Constants.PREF_ABOUT}) {
            assertNotNull(key, activity.findPreference(key));
        }
        MultiSelectListPreference when = (MultiSelectListPreference) activity.findPreference(Constants.PREF_BEHAVIOUR_WHEN);
        // With nothing stored yet, the default selection holds all three type values.
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2")), when.getValues());
        assertEquals(AboutAppActivity.class.getName(),
                activity.findPreference(Constants.PREF_ABOUT).getIntent().getComponent().getClassName());

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NetworkMonitoringService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built by hand from the
        // recorded intent.
        NetworkMonitoringService service = Robolectric.buildService(NetworkMonitoringService.class, started).create().startCommand(0, 1).get();
        assertTrue(NetworkMonitoringService.serviceRunning);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A second launch finds the service running and leaves it alone.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The first launch's request was already taken above, so any request found here would come
        // from the second launch.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
