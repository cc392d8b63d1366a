/*
 * Watches connectivity changes and, when the current network type is one selected in preferences,
 * posts a notification naming the Wi-Fi SSID or cellular subtype with the bytes received since
 * that network came up. onStartCommand reads the network type, optionally starts the byte counter,
 * and registers a connectivity receiver, a receiver for notification actions and a preference
 * listener, which onDestroy unregisters. handleDataCounter combines stop, reset and start steps:
 * reset takes a TrafficStats baseline, and a background thread polls the difference every 5
 * seconds, reposting the notification when its formatted text changes. NETWORK_TYPE,
 * NETWORK_ALL_NAME, startData and usedData are shared between the main thread, the polling thread
 * and a Timer thread. On a network change or destroy, the session's bytes are added to running
 * totals, and events are appended to a log string held in shared preferences.
 */
package com.quadetra.netify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.quadetra.netify.utils.NLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started, not bound, service whose receivers and listener are inner classes, so they read and
 * write its fields directly.
 */
public class NetworkMonitoringService extends Service{
    /**
     * Last type stored by a caller of getNetworkType, which returns it without assigning it;
     * networkIsInSettings overwrites it, and the connectivity receiver compares it with a fresh
     * reading to detect a change.
     */
    int NETWORK_TYPE;
    /**
     * SSID or cellular subtype name of the active network, or null when there is none, its type is
     * unknown or the lookup failed; written by getNetworkType.
     */
    String NETWORK_ALL_NAME;
    /**
     * Kept per type so NLog can name the last Wi-Fi network.
     */
    String NETWORK_CELLULAR_TYPE;
    String NETWORK_WIFI_NAME;
    /**
     * Set just before NLog(ERROR), which reads it to build the log line.
     */
    String ERROR_DESCRIPTION;
    /**
     * Kept so onDestroy can cancel a toast still on screen.
     */
    Toast statusToast;
    BroadcastReceiver networkStateReceiver;
    BroadcastReceiver networkActionReceiver;
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    /**
     * Text shown in the notification; the polling thread uses the new and old strings to skip
     * reposting when the formatted count is unchanged.
     */
    String dataString;
    String newDataString;
    String oldDataString;
    /**
     * Static, so it is shared by every instance of the class and readable without a reference to
     * the service; true from the first start command until onDestroy.
     */
    static Boolean serviceRunning;
    /**
     * TrafficStats receive counter captured at reset; usedData is the current counter minus this
     * baseline.
     */
    long startData;
    long usedData;
    /**
     * Running totals over all sessions since the service was created, filled by calculateAllData
     * and written to the log on destroy.
     */
    long totalUsedData;
    long totalUsedDataCELLULAR; // total used mobile data
    long totalUsedDataWIFI; // total used wifi data

    /**
     * Codes for handleDataCounter; each name lists the steps it runs, in order.
     */
    final int STOP_RESET_START = 100001;
    final int RESET_START = 100002;
    final int STOP_RESET = 100003;
    /**
     * Thread running the polling loop, or null when no counting is active.
     */
    Thread looper;
    /**
     * Guards startForegroundIfNeeded so startForeground is not repeated.
     */
    Boolean mIsForeground = false;

    /**
     * Codes for NLog, sharing its switch with the network type constants; a duplicate case label
     * would not compile.
     */
    final int REPORT_DATA_USAGE = 5;
    final int REPORT_TOTAL_DATA_USAGE = 6;
    final int STARTED_SERVICE = 1000;
    final int STOPPED_SERVICE = 1001;
    final int ERROR = 1002;

    /**
     * Left empty; each start request is handled in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Every notification names one of these channels, so they exist before the first is posted
        NetifyNotification.prepareNotificationChannels(this);

        // Foreground Service Stuff
        startForegroundIfNeeded(sharedPreferences);

        Constants.resolvePreferences(this);
        // Also fills NETWORK_ALL_NAME, which the notification below uses.
        NETWORK_TYPE = getNetworkType(this);

        // Depends on NETWORK_TYPE from the line above to decide whether to start counting.
        handlePreferences(sharedPreferences);

        serviceRunning = true;
        Log.i("Network Listener", "STARTED service");
        // A repeated start command keeps the receivers and listener of the first, which onDestroy
        // unregisters.
        if (networkStateReceiver == null) {
            preferenceChangeListener = new PreferenceChangeListener();
            sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

            networkStateReceiver = new NetworkStateReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkStateReceiver, intentFilter);

            networkActionReceiver = new NotificationActionReceiver();
            IntentFilter intentActionFilter = new IntentFilter(Constants.DISABLE_NETWORK_ACTION);
            registerReceiver(networkActionReceiver, intentActionFilter);
        }

        // A toast is shown on every start command, including repeated ones.
        statusToast = Toast.makeText(this, getString(R.string.toast_service_started), Toast.LENGTH_LONG);
        statusToast.show();

        // Refreshes NETWORK_TYPE; the notification is posted only for a type selected in
        // PREF_BEHAVIOUR_WHEN, and passing false restarts the counter from zero.
        if (networkIsInSettings()) {
            sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, false);
        }

        // Logs the start, then a line naming the current network type.
        NLog(STARTED_SERVICE);
        NLog(NETWORK_TYPE);

        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // start can pass a null intent, which is not read here.
        return START_STICKY;

    }

    /**
     * The status preference defaults to true, so the service runs in the foreground unless it was
     * turned off; also called from the preference listener when that preference is turned back on.
     */
    public void startForegroundIfNeeded(SharedPreferences sharedPreferences) {
        if (!mIsForeground && sharedPreferences.getBoolean(getString(R.string.pref_behaviour_status), true)) {
            Constants.resolvePreferences(this);
            startForeground(Constants.NOTIFICATION_ID_STATUS, statusNotification());
            mIsForeground = true;
        }
    }

    /**
     * Runs on each start command: clears the log if PREF_LOG_CLEAR is set, then restarts counting
     * when counting is enabled for the current type and that type is selected; the && tests
     * NETWORK_TYPE before networkIsInSettings refreshes it.
     */
    public void handlePreferences(SharedPreferences sharedPreferences) {

        // Handle log clearing
        Boolean mLogClear = sharedPreferences.getBoolean(Constants.PREF_LOG_CLEAR, false);

        if (mLogClear) {
            NLog.from(this).clearLog();
        }

        // Handle data usage
        Boolean mWifiDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true);

        if (mWifiDataEnabled) {
            if (NETWORK_TYPE == Constants.NETWORK_TYPE_WIFI && networkIsInSettings()) {
                handleDataCounter(RESET_START);
            }
        }

        Boolean mMobileDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true);

        if (mMobileDataEnabled) {
            if (NETWORK_TYPE == Constants.NETWORK_TYPE_CELLULAR && networkIsInSettings()) {
                handleDataCounter(RESET_START);
            }
        }
    }

    /**
     * Builds the minimum-priority status notification that opens MainActivity; an action opening
     * LogActivity is added only while logging is enabled, and the preference listener rebuilds it
     * when that setting changes.
     */
    public Notification statusNotification() {
        Intent statusIntent = new Intent(this, MainActivity.class);

        PendingIntent statusContentIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Boolean mLogEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_log_enable), true);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.prefs_notification_channels_status_id))
                .setContentTitle(getString(R.string.notification_status_title))
                .setContentText(getString(R.string.notification_status_text))
                .setSmallIcon(R.drawable.netify_icon_mono)
                .setColor(getResources().getColor(R.color.colorGrey))
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false)
                .setContentIntent(statusContentIntent);

        if (mLogEnabled) {
            Intent logIntent = new Intent(this, LogActivity.class); // Intent to open the log. Is disabled when the logging is disabled in the settings

            PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 1 /* Request code */,
                    logIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action actionLog = new NotificationCompat.Action(R.drawable.ic_open_in_new_white_24dp,
                    getString(R.string.notification_status_action),
                    actionPendingIntent);
            notificationBuilder.addAction(actionLog);
        }

        return notificationBuilder.build();
    }

    /**
     * Here everything for sending a notification is handled. This includes stopping and (re)starting the counting of the data used
     */

    public void sendNotification(int NETWORK_TYPE, String NETWORK_NAME, boolean isUpdating) {
        // Respect notification preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stop/Start counting data used if appropriate
        if (!isUpdating) {
            // false marks a new network, so counting restarts from a fresh baseline; repost calls
            // from the polling thread and the preference listener pass true and keep the running
            // count.
            handleDataCounter(STOP_RESET_START);
        }

        // Handle behaviour dismiss
        Boolean mBehaviourDismiss = sharedPreferences.getBoolean(Constants.PREF_BEHAVIOUR_DISMISS, false);

        // Handle behaviour dismiss
        if (!mBehaviourDismiss) {
            // If either visibility preference is on, the current count is formatted, e.g. 1536
            // bytes gives "1.5 kB"; otherwise the data text is empty.
            Boolean mDataVisibilityWifi = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_WIFI, true);
            Boolean mDataVisibilityCellular = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_CELLULAR, true);
            if (mDataVisibilityWifi || mDataVisibilityCellular) {
                dataString = humanReadableByteCount(getUsedData(NETWORK_TYPE), false);
            } else {
                dataString = "";
            }

        } else {
            // With dismiss behaviour, counting stops and the notification is posted, then
            // cancelled after 4000 ms.
            handleDataCounter(STOP_RESET);

            // Schedule to remove the message after a few seconds
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    removeNotification();
                    handleDataCounter(STOP_RESET);
                }
            }, 4000);
        }

        // Posting with the same Constants.NOTIFICATION_ID replaces the earlier notification
        // instead of adding another.
        Notification notification = new NetifyNotification(this, isUpdating, dataString, NETWORK_TYPE, NETWORK_NAME).build();
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Constants.resolvePreferences(this);
        mNotifyMgr.notify(Constants.NOTIFICATION_ID, notification);
    }

    /**
     * Cancels the network notification and stops counting; called from the main thread and from
     * the dismiss Timer thread.
     */
    public void removeNotification() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Constants.resolvePreferences(this);
        mNotifyMgr.cancel(Constants.NOTIFICATION_ID);
        handleDataCounter(STOP_RESET);
    }

    /**
     * Sends pause command broadcasts to the music and video services only when AudioManager
     * reports music playing.
     */
    public void pauseMedia() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.isMusicActive()) {
            Intent musicServiceIntent = new Intent("com.android.music.musicservicecommand");
            musicServiceIntent.putExtra("command", "pause");
            sendBroadcast(musicServiceIntent);
            Intent videoServiceIntent = new Intent("com.android.video.videoservicecommand");
            videoServiceIntent.putExtra("command", "pause");
            sendBroadcast(videoServiceIntent);
        }
    }

    /**
     * Returns 0 when not connected, 1 for WiFi and 2 for cellular.
     */

    public int getNetworkType(Context context) {
        // Besides returning the type, writes NETWORK_ALL_NAME and the per-type name field, which
        // callers read right after.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        int networkType = Constants.NETWORK_TYPE_NONE;

        // A null active network means no connection, so the result stays NETWORK_TYPE_NONE.
        if (info == null) {
            NETWORK_ALL_NAME = null;
            // not connected to the internet
        } else {
            try {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
                        String SSID = wifiManager.getConnectionInfo().getSSID();
                        NETWORK_WIFI_NAME = SSID;
                        NETWORK_ALL_NAME = SSID;
                        networkType = Constants.NETWORK_TYPE_WIFI;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        // getSubtypeName gives the radio technology of the mobile network, e.g.
                        // "LTE".
                        String CELLULAR = cm.getActiveNetworkInfo().getSubtypeName();
                        NETWORK_CELLULAR_TYPE = CELLULAR;
                        NETWORK_ALL_NAME = CELLULAR;
                        networkType = Constants.NETWORK_TYPE_CELLULAR;
                        break;
                    default:
                        NETWORK_ALL_NAME = null;
                        break;
                }
            } catch (Exception e) {
                // Any failure while reading the network is logged and reported as no network with
                // a null name.
                ERROR_DESCRIPTION = "Could not get Network Type: " + e;
                NLog(ERROR);
                NETWORK_ALL_NAME = null;
            }
        }

        return networkType;
    }

    /**
     * Reads only the system and touches no fields; returns "No network" when not connected, for
     * other types or on error, and uses getExtraInfo for Wi-Fi.
     */
    public String getNetworkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        String NETWORK_NAME = null;

        if (info == null) {
            // not connected to the internet
            NETWORK_NAME = "No network";

        } else {
            try {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        NETWORK_NAME = cm.getActiveNetworkInfo().getSubtypeName();
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        NETWORK_NAME = cm.getActiveNetworkInfo().getExtraInfo();
                        break;
                    default:
                        NETWORK_NAME = "No network";
                        break;
                }
            } catch (Exception e) {
                ERROR_DESCRIPTION = "Could not get Network Name: " + e;
                NLog(ERROR);
                NETWORK_NAME = "No network";
            }
        }

        return NETWORK_NAME;
    }

    /**
     * Builds the polling loop; the loop ends only on an exception, and the InterruptedException
     * raised when stopDataCounter interrupts a sleeping thread is how counting stops.
     */
    public Thread mLooper() {
        return new Thread() {
            @Override
            public void run() {
                // Gives this thread a message queue, which Looper.loop below needs.
                Looper.prepare(); //For Preparing Message Pool for the child Thread

                while (true) {
                    try {
                        // Formats the bytes received since reset, e.g. 5000000 bytes gives "4.8
                        // MB".
                        newDataString = humanReadableByteCount(getUsedData(NETWORK_TYPE), false);

                        // On the first pass oldDataString is null, so the notification is posted
                        // once; afterwards it is reposted only when the text changes.
                        if (oldDataString == null || !oldDataString.equals(newDataString)) {
                            sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, true);
                        }

                        oldDataString = newDataString;
                        // Polls every 5000 ms; an interrupt during the sleep throws and breaks the
                        // loop.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        break;
                    }
                }

                // Quitting first lets the loop deliver what is pending and return, so the thread ends
                Looper.myLooper().quitSafely();
                Looper.loop(); //Loop in the message queue
            }
        };
    }

    /**
     * Starts counting only when isDataCounterEnabled allows it for the current type.
     */
    public void startDataCounter() {
        if (isDataCounterEnabled()) {
            if (looper != null) {
                // A thread that already runs keeps counting; only a new one can be started.
                if (looper.getState() == Thread.State.NEW) {
                    looper.start();
                }
            } else {
                // The returned thread is wrapped in another Thread, so its run method executes on
                // the outer thread, which is the one stopDataCounter interrupts.
                looper = new Thread(mLooper());
                looper.start();
            }
        }
    }

    /**
     * Interrupts the polling thread and drops the reference, because a finished Thread cannot be
     * started again and startDataCounter then makes a new one.
     */
    public void stopDataCounter() {
        if (looper != null) {
            looper.interrupt();
            looper = null;
        }
    }

    /**
     * Takes the baseline from the total receive counter for Wi-Fi or the mobile one for cellular;
     * with no network startData keeps its old value, and usedData drops to zero either way.
     */
    public void resetDataCounter() {
        switch (getNetworkType(this)) {
            case Constants.NETWORK_TYPE_WIFI: {
                startData = TrafficStats.getTotalRxBytes();
                break;
            }
            case Constants.NETWORK_TYPE_CELLULAR: {
                startData = TrafficStats.getMobileRxBytes();
                break;
            }
        }

        usedData = 0;
    }

    /**
     * Received bytes since the baseline, e.g. baseline 10000000 and counter 10600000 give 600000;
     * for no network the previous usedData is returned unchanged.
     */
    public long getUsedData(int NETWORK_TYPE) {
        switch (NETWORK_TYPE) {
            case Constants.NETWORK_TYPE_WIFI: {
                usedData = TrafficStats.getTotalRxBytes() - startData;
                break;
            }
            case Constants.NETWORK_TYPE_CELLULAR: {
                usedData = TrafficStats.getMobileRxBytes() - startData;
                break;
            }
        }

        return usedData;
    }

    /**
     * Adds usedData from the most recent getUsedData call to the grand total and to the total of
     * the type in NETWORK_TYPE; the connectivity receiver calls it before NETWORK_TYPE moves to
     * the new network, so the bytes go to the network being left.
     */
    public void calculateAllData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Constants.resolvePreferences(this);
        Boolean mWifiDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true);
        Boolean mMobileDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true);

        if (mWifiDataEnabled || mMobileDataEnabled) {
            totalUsedData += usedData;

            switch (NETWORK_TYPE) {
                case Constants.NETWORK_TYPE_WIFI: {
                    totalUsedDataWIFI += usedData;
                    break;
                }
                case Constants.NETWORK_TYPE_CELLULAR: {
                    totalUsedDataCELLULAR += usedData;
                    break;
                }
            }
        }
    }

    /**
     * Base 1024 when si is false; the exponent is the floor of log(bytes)/log(unit), picking a
     * letter from "kMGTPE": for 1536, 1.058 gives exponent 1 and 1536/1024 prints "1.5 kB";
     * String.format uses the default locale, so the decimal mark can differ.
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        } else {
            int exponent = (int) (Math.log(bytes) / Math.log(unit));
            return String.format("%.1f %sB", bytes / Math.pow(unit, exponent), "kMGTPE".charAt(exponent - 1));
        }

    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override /* THIS IS ONLY FOR BOUND SERVICES */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Totals are computed before the three log calls because the total usage report reads
        // them.
        serviceRunning = false;
        if (statusToast != null) {
            statusToast.cancel();
        }

        stopForeground(true);
        mIsForeground = false;

        Log.i("Network Listener", "STOPPED service");
        // Both receivers are registered only while networkStateReceiver is null in onStartCommand,
        // so each is unregistered once here.
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(networkActionReceiver);

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        calculateAllData();
        NLog(REPORT_DATA_USAGE);
        NLog(STOPPED_SERVICE);
        NLog(REPORT_TOTAL_DATA_USAGE);

        // Stopping last ends the polling thread so it no longer posts notifications after destroy.
        handleDataCounter(STOP_RESET);
    }

    /**
     * Appends one entry to the log kept as a single string in shared preferences and returns early
     * when logging is disabled.
     */
    public void NLog(int localCode) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Boolean mLoggingEnabled = sharedPreferences.getBoolean(Constants.PREF_LOG_ENABLE, true);
        Constants.resolvePreferences(this);

        if (!mLoggingEnabled) {
            return;
        } else {
            String toLog = "";
            StringBuilder storedText = new StringBuilder(sharedPreferences.getString(Constants.PREF_LOG_CONTENTS, ""));

            // The separator is added only after existing text, so the first entry starts without a
            // newline; a code that yields no text still adds an empty line.
            if (storedText.length() != 0) {
                storedText.append("\n");
            }

            // Switch statement for inputting the different types of log contents
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDateTimeString = simpleDateFormat.format(new Date());

            switch (localCode) {

                case Constants.NETWORK_TYPE_NONE: {
                    toLog = currentDateTimeString + "  " + getString(R.string.log_none);
                    break;
                }

                case Constants.NETWORK_TYPE_WIFI: {
                    // Names the network from NETWORK_WIFI_NAME, last written by getNetworkType.
                    toLog = currentDateTimeString + "  " + getString(R.string.log_wifi) + " " + NETWORK_WIFI_NAME;
                    break;
                }

                case Constants.NETWORK_TYPE_CELLULAR: {
                    toLog = currentDateTimeString + "  " + getString(R.string.log_cellular) + " " + NETWORK_CELLULAR_TYPE;
                    break;
                }

                case REPORT_DATA_USAGE: {
                    // Counting works only from API 18, matching handleDataCounter, so below it
                    // this report is an empty line.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Boolean mWifiDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true);
                        Boolean mMobileDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true);

                        // Reports the session count only when counting is enabled for the current
                        // NETWORK_TYPE.
                        if (mWifiDataEnabled && NETWORK_TYPE == Constants.NETWORK_TYPE_WIFI) {
                            toLog = currentDateTimeString + "  " + humanReadableByteCount(usedData, false) + " "
                                    + getString(R.string.notification_update_data_usage);

                        } else if (mMobileDataEnabled && NETWORK_TYPE == Constants.NETWORK_TYPE_CELLULAR) {
                            toLog = currentDateTimeString + "  " + humanReadableByteCount(usedData, false) + " "
                                    + getString(R.string.notification_update_data_usage);

                        }
                    }

                    break;
                }

                case REPORT_TOTAL_DATA_USAGE: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Boolean mWifiDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true);
                        Boolean mMobileDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true);

                        // The branches differ in which types are measured: a disabled type prints
                        // the not-measured text, and with both disabled only a newline is added.
                        if (mWifiDataEnabled && !mMobileDataEnabled) {
                            toLog = "\n" + getString(R.string.log_statistics) + "\n" + getString(R.string.log_statistics_wifi) + " " +
                                    humanReadableByteCount(totalUsedDataWIFI, false) + "\n" +
                                    getString(R.string.log_statistics_cellular) + " " + getString(R.string.log_statistic_not_measured) + "\n" +
                                    getString(R.string.log_statistics_total) + " " + humanReadableByteCount(totalUsedData, false) + "\n\n";

                        } else if (mMobileDataEnabled && !mWifiDataEnabled) {
                            toLog = "\n" + getString(R.string.log_statistics) + "\n" + getString(R.string.log_statistics_wifi) + " " +
                                    getString(R.string.log_statistic_not_measured) + "\n" + getString(R.string.log_statistics_cellular) + " " +
                                    humanReadableByteCount(totalUsedDataCELLULAR, false) + "\n" + getString(R.string.log_statistics_total) + " " +
                                    humanReadableByteCount(totalUsedData, false) + "\n\n";

                        } else if (mWifiDataEnabled && mMobileDataEnabled) {
                            toLog = "\n" + getString(R.string.log_statistics) + "\n" + getString(R.string.log_statistics_wifi) + " " +
                                    humanReadableByteCount(totalUsedDataWIFI, false) + "\n" + getString(R.string.log_statistics_cellular) + " " +
                                    humanReadableByteCount(totalUsedDataCELLULAR, false) + "\n" + getString(R.string.log_statistics_total) + " " +
                                    humanReadableByteCount(totalUsedData, false) + "\n\n";

                        } else {
                            toLog = "\n";
                        }
                    }
                    break;
                }

                case STARTED_SERVICE: {
                    toLog = currentDateTimeString + "  " + getString(R.string.log_start);
                    break;
                }

                case STOPPED_SERVICE: {
                    toLog = currentDateTimeString + "  " + getString(R.string.log_stop);
                    break;
                }

                case ERROR: {
                    toLog = currentDateTimeString + "  " + ERROR_DESCRIPTION;
                    break;
                }
            }

            storedText.append(toLog);

            // Trim the oldest part of the log above the maximum length
            int max = Integer.MAX_VALUE;
            if (storedText.length() > max) {
                storedText.delete(0, storedText.length() - max);
            }

            //  update the record
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.PREF_LOG_CONTENTS, storedText.toString());
            // apply updates the in-memory value at once and writes to disk in the background, so
            // the next NLog call sees this entry.
            editor.apply();
        }
    }

    /**
     * True only when the counting preference for the current NETWORK_TYPE is on; both default to
     * true, and the non-short-circuit & gives the same result as && here.
     */
    public Boolean isDataCounterEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Constants.resolvePreferences(this);
        Boolean mWifiDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true);
        Boolean mMobileDataEnabled = sharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true);

        if (mWifiDataEnabled & NETWORK_TYPE == Constants.NETWORK_TYPE_WIFI) {
            return true;
        } else if (mMobileDataEnabled & NETWORK_TYPE == Constants.NETWORK_TYPE_CELLULAR) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Refreshes NETWORK_TYPE as a side effect, then checks whether its decimal string, e.g. "1"
     * for Wi-Fi, is in the PREF_BEHAVIOUR_WHEN set; with no stored set the empty default gives
     * false.
     */
    public Boolean networkIsInSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> allowedNetworkTypes = sharedPreferences.getStringSet(Constants.PREF_BEHAVIOUR_WHEN, new HashSet<String>());
        NETWORK_TYPE = getNetworkType(this);
        Boolean networkStatus;

        try {
            networkStatus = allowedNetworkTypes.contains(Integer.toString(NETWORK_TYPE));
        } catch (Exception e) {
            networkStatus = null;
            ERROR_DESCRIPTION = "Could not check preferences: " + e;
            NLog(ERROR);
        }
        return networkStatus;
    }

    /**
     * Synchronized because it is called from the main thread and from the dismiss Timer thread;
     * below API 18 it does nothing, so the counter never starts there.
     */
    public synchronized void handleDataCounter(int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Constants.resolvePreferences(this);

            switch (code) {
                case STOP_RESET_START: {
                    stopDataCounter();
                    resetDataCounter();
                    startDataCounter();
                    break;
                }
                case RESET_START: {
                    resetDataCounter();
                    startDataCounter();
                    break;
                }
                case STOP_RESET: {
                    stopDataCounter();
                    resetDataCounter();
                    break;
                }
            }
        }
    }

    /**
     * Handles CONNECTIVITY_ACTION broadcasts; that broadcast is sticky, so registering delivers
     * the current state at once, and skipping that initial one keeps registration from counting as
     * a change.
     */
    class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isInitialStickyBroadcast()) {
                // Returns the new type without assigning NETWORK_TYPE, which still holds the
                // previous one for the comparison and the reports below.
                int networkType = getNetworkType(context);

                if (NETWORK_TYPE != networkType) {

                    // Leaving a connected network adds its session bytes to the totals and logs
                    // the session usage for the type being left.
                    if (NETWORK_TYPE != 0) {

                        // Store values
                        if (isDataCounterEnabled()) {
                            calculateAllData();
                        }

                        NLog(REPORT_DATA_USAGE);
                    }

                    // networkIsInSettings sets NETWORK_TYPE to the new type here, so the
                    // notification and the final log line use it.
                    if (networkIsInSettings()) {
                        sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, false);
                        handleDataCounter(STOP_RESET_START);

                    } else {
                        // For a type not selected, counting stops and the notification is removed.
                        handleDataCounter(STOP_RESET);
                        removeNotification();

                    }
                    NLog(NETWORK_TYPE);
                }
            }
        }
    }

    /**
     * Handles the DISABLE_NETWORK_ACTION broadcast, whose extra names the notification action to
     * perform.
     */
    class NotificationActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isInitialStickyBroadcast()) {
                String requestedAction = intent.getStringExtra(Constants.DISABLE_NETWORK_EXTRA_ACTION);
                switch (requestedAction) {
                    case Constants.ACTION_DATA_SETTINGS: {
                        try {
                            Intent dataIntent = new Intent(Intent.ACTION_MAIN);
                            // Opens the system data usage screen by explicit component; if
                            // startActivity throws, the catch opens wireless settings instead.
                            dataIntent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            dataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(dataIntent);
                            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the
                            // opened settings screen is visible.
                            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            break;
                        } catch (Exception e) {
                            Log.e("Netify", "Failed to open Data usage screen, opening Wireless settings instead...");
                            Intent wirelessIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            wirelessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(wirelessIntent);
                            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            break;
                        }
                    }

                    case Constants.ACTION_WIFI_SETTINGS: {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(wifiIntent);
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        break;
                    }

                    // The notification was removed by the user, so counting stops.
                    case Constants.ACTION_NOTIFICATION_DELETED: {
                        handleDataCounter(STOP_RESET);
                        break;
                    }

                }
            }
        }
    }

    /**
     * Reacts to single preference changes while the service runs; branches read the new value from
     * prefs.
     */
    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Constants.resolvePreferences(getApplicationContext());

            if (key.equals(Constants.PREF_LOG_ENABLE)) {
                // Reposts the status notification under its own id so the log action appears or
                // disappears with the logging setting.
                mNotifyMgr.notify(Constants.NOTIFICATION_ID_STATUS, statusNotification());
            } else if (key.equals(Constants.PREF_BEHAVIOUR_STATUS)) {
                if (prefs.getBoolean(Constants.PREF_BEHAVIOUR_STATUS, true)) {
                    startForegroundIfNeeded(prefs);
                } else {
                    // stopForeground(true) also removes the status notification.
                    stopForeground(true);
                    mIsForeground = false;
                }
            } else if (key.equals(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI)) {
                // Acts only while on Wi-Fi: restarts or stops counting, then updates the
                // notification in place, since passing true leaves the counter as just set.
                if (NETWORK_TYPE == Constants.NETWORK_TYPE_WIFI) {
                    if (prefs.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_WIFI, true)) {
                        handleDataCounter(STOP_RESET_START);
                        sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, true);
                    } else {
                        handleDataCounter(STOP_RESET);
                        sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, true);

                    }
                }
            } else if (key.equals(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR)) {
                if (NETWORK_TYPE == Constants.NETWORK_TYPE_CELLULAR) {
                    if (prefs.getBoolean(Constants.PREF_NOTIFICATION_DATA_COUNT_CELLULAR, true)) {

                        handleDataCounter(STOP_RESET_START);
                        sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, true);

                    } else {
                        handleDataCounter(STOP_RESET);
                        sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, true);

                    }
                }
            } else if (key.equals(Constants.PREF_BEHAVIOUR_DISMISS)) {
                // Turning dismiss on removes the notification; turning it off posts it again and
                // restarts counting.
                if (prefs.getBoolean(Constants.PREF_BEHAVIOUR_DISMISS, false)) {
                    removeNotification();
                } else {
                    sendNotification(NETWORK_TYPE, NETWORK_ALL_NAME, false);
                    handleDataCounter(STOP_RESET_START);
                }
            }
        }
    }
}
