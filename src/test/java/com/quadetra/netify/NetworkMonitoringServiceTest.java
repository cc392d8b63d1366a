/*
 * Drives NetworkMonitoringService through Robolectric shadows. The active network and the Wi-Fi
 * name are set on the connectivity and Wi-Fi shadows, and a network change is sent as a
 * CONNECTIVITY_ACTION broadcast. Each step idles the main looper so that posted work runs before
 * the assertions. Tests read the posted notifications, the toast and the log kept in preferences.
 * The service runs a counter thread in its looper field, and start keeps the controller so that
 * stopCounter can stop that thread after each test.
 */
package com.quadetra.netify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The monitoring service's jobs, run from its start with the network and preferences set through
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitoringServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    private ServiceController<NetworkMonitoringService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Constants.resolvePreferences(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Selects all three type values by default, so every network type posts a notification
        // unless a test narrows the set with selectTypes.
        selectTypes("0", "1", "2");
    }

    @After
    public void stopCounter() {
        // onDestroy stops the counter thread; a test that destroyed the service already left it null.
        if (controller != null && controller.get().looper != null) {
            // The service was not destroyed, so only its counter is stopped here and its receivers
            // stay registered until Robolectric resets.
            controller.get().stopDataCounter();
        }
    }

    private static void connectCellular(Context context, String subtypeName) {
        // A connected, available LTE mobile network; setSubtype supplies the name, such as LTE,
        // that the service logs and shows.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        info.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, subtypeName);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void connectWifi(Context context, String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Set without quotes, yet the log test expects the quoted form "Home".
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private void selectTypes(String... types) {
        // Stored as a string set and committed at once, so the service sees the selection when it
        // starts.
        prefs.edit().putStringSet(Constants.PREF_BEHAVIOUR_WHEN, new HashSet<>(Arrays.asList(types))).commit();
    }

    private NetworkMonitoringService start() {
        // create and then startCommand, with flags 0 and start id 1.
        controller = Robolectric.buildService(NetworkMonitoringService.class).create().startCommand(0, 1);
        // Runs whatever the start posted to the main thread before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void changeNetwork() {
        // The service's registered receiver gets this only once the main looper is idled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification networkNotification() {
        // The network notification uses NOTIFICATION_ID, while the foreground status notification
        // uses NOTIFICATION_ID_STATUS.
        return shadowOf(notificationManager).getNotification(Constants.NOTIFICATION_ID);
    }

    private String log() {
        // The whole log is one preference string, and an empty string means nothing was logged.
        return prefs.getString(Constants.PREF_LOG_CONTENTS, "");
    }

    @Test
    public void startGoesForegroundToastsLogsAndNotifies() {
        connectCellular(app, "LTE");
        NetworkMonitoringService service = start();

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals(Constants.NOTIFICATION_ID_STATUS, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_status_action), status.actions[0].title);
        assertEquals(app.getString(R.string.toast_service_started), ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains(app.getString(R.string.log_start)));
        assertTrue(log().contains(app.getString(R.string.log_cellular) + " LTE"));
        // All four channels exist after start, not only the channel for the current network.
        for (int id : new int[]{R.string.prefs_notification_channels_status_id, R.string.prefs_notification_channels_wifi_id,
                R.string.prefs_notification_channels_cellular_id, R.string.prefs_notification_channels_none_id}) {
            assertNotNull(notificationManager.getNotificationChannel(app.getString(id)));
        }
        assertEquals(app.getString(R.string.notification_update_cellular_title),
                networkNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startOnUnselectedTypePostsNoNetworkNotification() {
        connectCellular(app, "LTE");
        selectTypes("1");
        start();
        // Cellular is not among the selected types here, so no network notification is posted.
        assertNull(networkNotification());
    }

    @Test
    public void networkChangeLogsAndRepostsOrRemoves() {
        connectCellular(app, "LTE");
        selectTypes("1", "2");
        start();

        connectWifi(app, "Home");
        changeNetwork();
        // A network change logs a data usage line as well as the name of the new network.
        assertTrue(log().contains(app.getString(R.string.notification_update_data_usage)));
        assertTrue(log().contains(app.getString(R.string.log_wifi) + " \"Home\""));
        assertEquals(app.getString(R.string.notification_update_wifi_title),
                networkNotification().extras.getString(Notification.EXTRA_TITLE));

        // A null active network counts as no connection, so the log ends with the no-network line
        // and the network notification is removed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        changeNetwork();
        assertTrue(log().endsWith(app.getString(R.string.log_none)));
        assertNull(networkNotification());
    }

    @Test
    public void dataFigureFollowsBytesReceivedSinceReset() {
        ShadowTrafficStats.setTotalRxBytes(10000);
        connectWifi(app, "Home");
        NetworkMonitoringService service = start();

        // 1536 bytes over the 10000 counted at start show as 1.5 kB, since 1536 / 1024 = 1.5.
        ShadowTrafficStats.setTotalRxBytes(10000 + 1536);
        // What the counter thread does on each poll
        service.sendNotification(service.NETWORK_TYPE, service.NETWORK_ALL_NAME, true);
        assertEquals("1.5 kB", networkNotification().extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void notificationIntentsReachTheServicesReceiver() throws Exception {
        connectCellular(app, "LTE");
        NetworkMonitoringService service = start();
        Notification notification = networkNotification();

        // Action 0 leads to Wi-Fi settings and action 1 to the data usage screen. Each goes
        // through the service's receiver, which starts the activity.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, fire(notification.actions[0].actionIntent).getAction());
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                fire(notification.actions[1].actionIntent).getComponent().getClassName());

        // Where the data usage screen can't be started, the wireless settings open instead.
        shadowOf(app).checkActivities(true);
        // Registers a wireless settings activity that answers ACTION_WIRELESS_SETTINGS. With
        // checkActivities on, an intent no activity resolves fails, so the data usage intent fails
        // and the fallback has somewhere to go.
        ComponentName wireless = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wireless);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIRELESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wireless, filter);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, fire(notification.actions[1].actionIntent).getAction());

        assertNotNull(service.looper);
        // Dismissing the network notification sends its delete intent, which stops the counter
        // thread and clears looper.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.looper);
    }

    private Intent fire(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        // Idles so the receiver runs and starts its activity before that activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void secondStartKeepsOneCounterAndOneSetOfReceivers() throws Exception {
        connectWifi(app, "Home");
        NetworkMonitoringService service = start();
        // A second start command on the same instance, with start id 2.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Two starts still leave exactly one connectivity receiver registered.
        assertEquals(1, connectivityReceivers());

        // A stopped counter thread ends instead of waiting in its looper.
        Thread counter = service.looper;
        // destroy clears looper, which is why the thread was captured first.
        controller.destroy();
        assertEquals(0, connectivityReceivers());
        // Waits up to two seconds for the thread to end.
        counter.join(2000);
        assertFalse(counter.isAlive());
    }

    private int connectivityReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
    }

    @Test
    public void livePreferenceChanges() {
        connectCellular(app, "LTE");
        NetworkMonitoringService service = start();

        // Each change takes effect while the service runs. Turning logging off removes the action
        // from the status notification.
        prefs.edit().putBoolean(Constants.PREF_LOG_ENABLE, false).commit();
        assertNull(shadowOf(notificationManager).getNotification(Constants.NOTIFICATION_ID_STATUS).actions);

        prefs.edit().putBoolean(Constants.PREF_BEHAVIOUR_STATUS, false).commit();
        // Turning the status preference off takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        prefs.edit().putBoolean(Constants.PREF_BEHAVIOUR_DISMISS, true).commit();
        // With dismiss on, the network notification is removed.
        assertNull(networkNotification());
    }

    @Test
    public void stopLogsUsageStopAndStatistics() {
        connectCellular(app, "LTE");
        start();
        // Destroying the service writes data usage, stop and statistics lines to the log and sets
        // serviceRunning to false.
        controller.destroy();

        String log = log();
        assertTrue(log.contains(app.getString(R.string.notification_update_data_usage)));
        assertTrue(log.contains(app.getString(R.string.log_stop)));
        assertTrue(log.contains(app.getString(R.string.log_statistics_cellular)));
        assertFalse(NetworkMonitoringService.serviceRunning);
    }
}
