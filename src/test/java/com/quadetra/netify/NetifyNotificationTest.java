/*
 * Builds NetifyNotification for each network type and for a refresh, then checks both the finished
 * Notification and the settings the builder was asked for. setUp resolves the keys and stores a
 * sound for Wi-Fi and for no network. Cellular's sound is left unset, so one test can see the
 * fallback. build copies the builder's private mNotification into asked by reflection. The
 * vibration, sound and light checks read asked instead of the built notification.
 */
package com.quadetra.netify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NetifyNotificationTest {

    private static final String SOUND = "content://settings/system/notification_sound";
    /**
     * The vibration pattern expected whenever vibration is on.
     */
    private static final long[] PATTERN = {100, 100, 100, 100};

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Constants.resolvePreferences(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No cellular sound is stored, so soundNeverSelectedPlaysTheSystemDefault gets the
        // fallback.
        prefs.edit().putString(Constants.PREF_NOTIFICATION_SELECTED_SOUND_WIFI, SOUND)
                .putString(Constants.PREF_NOTIFICATION_SELECTED_SOUND_NONE, SOUND).commit();
    }

    /** From Android 8 the channel rules vibration, sound and light, so the builder keeps what was asked. */
    private Notification asked;

    private Notification build(boolean update, int type, String name) throws Exception {
        // The arguments are whether this is a refresh, the data figure to show, the network type
        // and the network name.
        NetifyNotification builder = new NetifyNotification(app, update, "1.5 kB", type, name);
        Notification notification = builder.build();
        // The builder has no getter for the notification it is filling, so the field is opened by
        // reflection.
        Field field = NotificationCompat.Builder.class.getDeclaredField("mNotification");
        field.setAccessible(true);
        // builder.mBuilder is the wrapped NotificationCompat.Builder, so the field taken from that
        // class above can be read from it.
        asked = (Notification) field.get(builder.mBuilder);
        return notification;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void wifiAlertsWithNameSoundLightAndData() throws Exception {
        // Wi-Fi reports SSIDs in quotes, and the text shows the name as given, quotes included.
        Notification n = build(false, Constants.NETWORK_TYPE_WIFI, "\"Home\"");
        assertEquals(app.getString(R.string.notification_update_wifi_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\"Home\", " + app.getString(R.string.notification_update_wifi_text), text(n));
        assertEquals(R.drawable.ic_network_wifi_white_24dp, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.prefs_notification_channels_wifi_id), n.getChannelId());
        assertArrayEquals(PATTERN, asked.vibrate);
        assertEquals(SOUND, asked.sound.toString());
        // The requested light colour is the app's primary colour resource.
        assertEquals(app.getResources().getColor(R.color.colorPrimary), asked.ledARGB);
        assertEquals("1.5 kB", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

        // A name in angle brackets, such as "<unknown ssid>", is left out.
        assertEquals(app.getString(R.string.notification_update_wifi_text), text(build(false, Constants.NETWORK_TYPE_WIFI, "<unknown ssid>")));
    }

    @Test
    public void cellularFollowsItsPreferencesWhenOff() throws Exception {
        prefs.edit().putBoolean(Constants.PREF_NOTIFICATION_VIBRATE_CELLULAR, false)
                .putBoolean(Constants.PREF_NOTIFICATION_SOUND_CELLULAR, false)
                .putBoolean(Constants.PREF_NOTIFICATION_LED_CELLULAR, false)
                .putBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, false).commit();

        Notification n = build(false, Constants.NETWORK_TYPE_CELLULAR, "LTE");
        assertEquals(app.getString(R.string.notification_update_cellular_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("LTE, " + app.getString(R.string.notification_update_cellular_text), text(n));
        assertEquals(R.drawable.ic_network_cell_white_24dp, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.prefs_notification_channels_cellular_id), n.getChannelId());
        // With vibration off, the builder asks for a one-element zero pattern, not for no pattern.
        // With sound and light off, it asks for null sound and colour 0.
        assertArrayEquals(new long[]{0L}, asked.vibrate);
        assertNull(asked.sound);
        assertEquals(0, asked.ledARGB);
        // With the data count off, no summary line is set.
        assertNull(n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void soundNeverSelectedPlaysTheSystemDefault() throws Exception {
        build(false, Constants.NETWORK_TYPE_CELLULAR, "LTE");
        // asked.sound equals the system default notification URI itself, not the stored SOUND
        // string.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, asked.sound);
    }

    @Test
    public void noneOpensWifiSettingsText() throws Exception {
        // The no-network case takes a null name and reuses the Wi-Fi body text.
        Notification n = build(false, Constants.NETWORK_TYPE_NONE, null);
        assertEquals(app.getString(R.string.notification_update_none_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_update_wifi_text), text(n));
        assertEquals(R.drawable.ic_signal_wifi_off_white_24dp, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.prefs_notification_channels_none_id), n.getChannelId());
        assertArrayEquals(PATTERN, asked.vibrate);
        assertEquals(SOUND, asked.sound.toString());
    }

    @Test
    public void refreshNeitherVibratesNorSounds() throws Exception {
        Notification n = build(true, Constants.NETWORK_TYPE_WIFI, "\"Home\"");
        // A refresh asks for no vibration and no sound even though Wi-Fi alerts are on.
        // FLAG_ONLY_ALERT_ONCE keeps an update to a shown notification from alerting again.
        assertArrayEquals(new long[]{0L}, asked.vibrate);
        assertNull(asked.sound);
        assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }
}
