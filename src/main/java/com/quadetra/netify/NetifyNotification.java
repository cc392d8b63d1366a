/*
 * Builds the status notification for the current network state: wifi, cellular or no network. The
 * constructor only stores its inputs. build() creates a fresh NotificationCompat.Builder in
 * mBuilder, adds a delete broadcast and two buttons that broadcast a request for wifi or data
 * settings, then picks the title, text, icon and channel by network type. One of the three
 * resolve*Preferences methods then applies the user's vibrate, sound, LED and data-count choices
 * to mBuilder, so it relies on build() having set mBuilder and notificationStyle first. The update
 * flag lowers priority and gives a refresh no vibration or sound. prepareNotificationChannels
 * creates the channels that build() refers to by id on Android O and later.
 */
package com.quadetra.netify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

public class NetifyNotification extends NotificationCompat.Builder {

    /**
     * Null until build() first runs; build() replaces it on each call, the resolve methods write
     * into it, and the returned Notification comes from it.
     */
    NotificationCompat.Builder mBuilder;
    Context context;
    String dataString;
    String networkName;
    /**
     * Expected to be one of Constants.NETWORK_TYPE_*. The switch in build() unboxes it, so a null
     * value throws there.
     */
    Integer NETWORK_TYPE;
    /**
     * True when refreshing a notification that is already shown: lower priority, no vibration or
     * sound, and alert only once. It is unboxed wherever it is tested.
     */
    Boolean update;
    boolean shouldVibrate = true;
    /**
     * Stays null below Jelly Bean MR2, where build() creates no big-text style.
     */
    NotificationCompat.BigTextStyle notificationStyle;

    public NetifyNotification(Context context, Boolean update, String dataString, Integer NETWORK_TYPE, String networkName) {
        super(context);
        this.context = context;
        this.update = update;
        this.dataString = dataString;
        this.networkName = networkName;
        this.NETWORK_TYPE = NETWORK_TYPE;
    }

    @Override
    public Notification build() {
        // Fills the static PREF_* keys that the resolve methods read.
        Constants.resolvePreferences(context);

        Intent dataIntent = new Intent(Constants.DISABLE_NETWORK_ACTION);

        //Add extra
        dataIntent.putExtra(Constants.DISABLE_NETWORK_EXTRA_ACTION, Constants.ACTION_NOTIFICATION_DELETED);
        // All three broadcasts use the same action and differ only in their extras, which are
        // ignored when PendingIntents are matched. The distinct request codes 3, 0 and 1 keep them
        // apart, and FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 3, dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Base
        mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.prefs_notification_channels_status_id))
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setDeleteIntent(deleteIntent)
                .setLocalOnly(true);

        // A first alert gets PRIORITY_MAX and a refresh gets PRIORITY_DEFAULT; on Android O and
        // later the channel's importance plays this role instead.
        if (update) {
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        } else {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        //Add actions to open settings
        Intent wSetNotIntent = new Intent(Constants.DISABLE_NETWORK_ACTION);
        wSetNotIntent.putExtra(Constants.DISABLE_NETWORK_EXTRA_ACTION, Constants.ACTION_WIFI_SETTINGS);
        PendingIntent wifiSettingsPendingIntent = PendingIntent.getBroadcast(context, 0, wSetNotIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_wifi_settings, context.getString(R.string.notification_update_action_wifi), wifiSettingsPendingIntent);
        Intent cSetNotIntent = new Intent(Constants.DISABLE_NETWORK_ACTION);
        cSetNotIntent.putExtra(Constants.DISABLE_NETWORK_EXTRA_ACTION, Constants.ACTION_DATA_SETTINGS);
        PendingIntent cellularSettingsPendingIntent = PendingIntent.getBroadcast(context, 1, cSetNotIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_cellular_settings, context.getString(R.string.notification_update_action_cellular), cellularSettingsPendingIntent);

        //Set big notification if possible
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The expanded view's summary line shows dataString; each network case below fills in
            // the big text itself.
            notificationStyle = new NotificationCompat.BigTextStyle()
                    .setSummaryText(dataString);
        }

        //Build notification according to status
        switch (NETWORK_TYPE){
            // Each case replaces the status channel id from the base builder with its own channel.
            // A NETWORK_TYPE outside these cases keeps the status channel and gets no title, text
            // or icon.
            case Constants.NETWORK_TYPE_NONE:
                resolveNonePreferences();

                // With no network, tapping the notification sends the wifi settings broadcast, and
                // no big-text style is applied.
                mBuilder.setContentIntent(wifiSettingsPendingIntent)
                        .setContentTitle(context.getString(R.string.notification_update_none_title))
                        .setContentText(context.getString(R.string.notification_update_wifi_text))
                        .setSmallIcon(R.drawable.ic_signal_wifi_off_white_24dp)
                        .setChannelId(context.getString(R.string.prefs_notification_channels_none_id));
                break;
            case Constants.NETWORK_TYPE_WIFI:

                //Update big notification
                if (notificationStyle != null) {
                    notificationStyle.bigText(networkName + ", " + context.getString(R.string.notification_update_wifi_text));
                }

                // For example, networkName "Home" gives "Home, " followed by the wifi text, while
                // a name containing both "<" and ">", such as "<unknown ssid>", is replaced by the
                // wifi text alone. The big text above always includes networkName.
                String contentText = networkName;

                //Leave out network names enclosed in angle brackets
                if (networkName.contains("<") & networkName.contains(">")){
                    contentText = context.getString(R.string.notification_update_wifi_text);
                } else {
                    contentText += ", " + context.getString(R.string.notification_update_wifi_text);
                }

                // Runs after the big text is set, so the data-count step applies a style that is
                // already filled.
                resolveWiFiPreferences();
                mBuilder.setContentIntent(wifiSettingsPendingIntent)
                        .setContentTitle(context.getString(R.string.notification_update_wifi_title))
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_network_wifi_white_24dp)
                        .setChannelId(context.getString(R.string.prefs_notification_channels_wifi_id));
                break;
            case Constants.NETWORK_TYPE_CELLULAR:

                //Update big notification
                if (notificationStyle != null) {
                    notificationStyle.bigText(networkName + ", " + context.getString(R.string.notification_update_cellular_text));
                }

                resolveCellularPreferences();
                // Unlike the wifi case, the cellular content text always starts with networkName.
                mBuilder.setContentIntent(cellularSettingsPendingIntent)
                        .setContentTitle(context.getString(R.string.notification_update_cellular_title))
                        .setContentText(networkName + ", " +context.getString(R.string.notification_update_cellular_text))
                        .setSmallIcon(R.drawable.ic_network_cell_white_24dp)
                        .setChannelId(context.getString(R.string.prefs_notification_channels_cellular_id));
                break;
        }

        //Alert only once when an existing notification is updated
        mBuilder.setOnlyAlertOnce(update);

        // Only the settings made on mBuilder reach the returned notification; setters called on
        // this object itself play no part.
        return mBuilder.build();
    }

    /**
     * Applies the wifi group of user preferences to mBuilder, with every flag defaulting to true
     * when the user has not set it.
     */
    public void resolveWiFiPreferences(){
        // Read as a vibration pattern: wait 100 ms, vibrate 100 ms, pause 100 ms, vibrate 100 ms.
        final long[] vibrationPattern = {100, 100, 100, 100};

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Vibrate
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATE_WIFI, true)){
            mBuilder.setVibrate(vibrationPattern);
        } else {
            // A single 0 ms entry means no delay and no vibration at all, used for a refresh or
            // when the preference is off.
            mBuilder.setVibrate(new long[] { 0L });
        }

        //Sound
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND_WIFI, true)){
            // If no sound has been selected, the system's default notification sound URI is used.
            Uri alarmSound = Uri.parse(mPreferences.getString(Constants.PREF_NOTIFICATION_SELECTED_SOUND_WIFI,
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            // Lets the system UI package read the chosen sound URI, which may be a content URI it
            // could not open otherwise.
            context.grantUriPermission("com.android.systemui", alarmSound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mBuilder.setSound(alarmSound);
        }

        //Blinky light
        if(mPreferences.getBoolean(Constants.PREF_NOTIFICATION_LED_WIFI, true)){
            // The LED blinks in the primary color, 1000 ms on and 1000 ms off.
            mBuilder.setLights(context.getResources().getColor(R.color.colorPrimary), 1000, 1000);
        }

        //Show data size in notification
        if (mPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true)) {
            // The expanded view with dataString as its summary is applied only when the data-count
            // preference is on; below Jelly Bean MR2 the style passed here is null.
            mBuilder.setStyle(notificationStyle);
        }
    }

    /**
     * Same steps as the wifi method, using the cellular keys.
     */
    public void resolveCellularPreferences(){
        final long[] vibrationPattern = {100, 100, 100, 100};

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Vibrate
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATE_CELLULAR, true)){
            mBuilder.setVibrate(vibrationPattern);
        } else {
            mBuilder.setVibrate(new long[] { 0L });
        }

        //Sound
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND_CELLULAR, true)){
            Uri alarmSound = Uri.parse(mPreferences.getString(Constants.PREF_NOTIFICATION_SELECTED_SOUND_CELLULAR,
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            context.grantUriPermission("com.android.systemui", alarmSound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mBuilder.setSound(alarmSound);
        }

        //Blinky light
        if(mPreferences.getBoolean(Constants.PREF_NOTIFICATION_LED_CELLULAR, true)){
            mBuilder.setLights(context.getResources().getColor(R.color.colorPrimary), 1000, 1000);
        }

        //Show data size in notification
        if (mPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true)) {
            mBuilder.setStyle(notificationStyle);
        }
    }

    /**
     * Same vibrate, sound and LED steps, using the none keys. There is no data-count step, so the
     * no-network notification gets no big-text style.
     */
    public void resolveNonePreferences(){
        final long[] vibrationPattern = {100, 100, 100, 100};

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Vibrate
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_VIBRATE_NONE, true)){
            mBuilder.setVibrate(vibrationPattern);
        } else {
            mBuilder.setVibrate(new long[] { 0L });
        }

        //Sound
        if (!update && mPreferences.getBoolean(Constants.PREF_NOTIFICATION_SOUND_NONE, true)){
            Uri alarmSound = Uri.parse(mPreferences.getString(Constants.PREF_NOTIFICATION_SELECTED_SOUND_NONE,
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            context.grantUriPermission("com.android.systemui", alarmSound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mBuilder.setSound(alarmSound);
        }

        //Blinky light
        if(mPreferences.getBoolean(Constants.PREF_NOTIFICATION_LED_NONE, true)){
            mBuilder.setLights(context.getResources().getColor(R.color.colorPrimary), 1000, 1000);
        }
    }

    /**
     * Does anything only on Android O and later, where channels exist. Creating a channel whose id
     * already exists keeps the user's own settings for that channel.
     */
    public static void prepareNotificationChannels(Context mContext){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the channel under the main id, then creates the wifi, cellular, none and
            // status channels, all with IMPORTANCE_HIGH; their ids must match the ones build()
            // passes to the builder.
            NotificationManager mNotificationManager = mContext.getSystemService(NotificationManager.class);

            //Delete old notification channels
            mNotificationManager.deleteNotificationChannel(mContext.getString(R.string.prefs_notification_channels_main_id));

            //Generate new notification channels
            //WiFi
            CharSequence wifiName = mContext.getString(R.string.prefs_notification_channels_wifi_name);
            String wifiDescription = mContext.getString(R.string.prefs_notification_channels_wifi_description);
            NotificationChannel wifiChannel = new NotificationChannel(
                    mContext.getString(R.string.prefs_notification_channels_wifi_id)
                    , wifiName, NotificationManager.IMPORTANCE_HIGH);
            wifiChannel.setDescription(wifiDescription);
            mNotificationManager.createNotificationChannel(wifiChannel);

            //Cellular
            CharSequence cellularName = mContext.getString(R.string.prefs_notification_channels_cellular_name);
            String cellularDescription = mContext.getString(R.string.prefs_notification_channels_cellular_description);
            NotificationChannel cellularChannel = new NotificationChannel(
                    mContext.getString(R.string.prefs_notification_channels_cellular_id)
                    , cellularName, NotificationManager.IMPORTANCE_HIGH);
            cellularChannel.setDescription(cellularDescription);
            mNotificationManager.createNotificationChannel(cellularChannel);

            //None
            CharSequence noneName = mContext.getString(R.string.prefs_notification_channels_none_name);
            String noneDescription = mContext.getString(R.string.prefs_notification_channels_none_description);
            NotificationChannel noneChannel = new NotificationChannel(
                    mContext.getString(R.string.prefs_notification_channels_none_id)
                    , noneName, NotificationManager.IMPORTANCE_HIGH);
            noneChannel.setDescription(noneDescription);
            mNotificationManager.createNotificationChannel(noneChannel);

            //Status
            CharSequence statusName = mContext.getString(R.string.prefs_notification_channels_status_name);
            String statusDescription = mContext.getString(R.string.prefs_notification_channels_status_description);
            NotificationChannel statusChannel = new NotificationChannel(
                    mContext.getString(R.string.prefs_notification_channels_status_id)
                    , statusName, NotificationManager.IMPORTANCE_HIGH);
            statusChannel.setDescription(statusDescription);
            // The status channel is also the base channel that build() starts from before a
            // network case replaces it.
            mNotificationManager.createNotificationChannel(statusChannel);
        }
    }
}
