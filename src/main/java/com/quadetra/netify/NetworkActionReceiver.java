/*
 * Reacts to a broadcast naming a network setting by opening the matching system settings screen in
 * a new task, then broadcasting CLOSE_SYSTEM_DIALOGS. Wi-Fi goes straight to Wi-Fi settings; data
 * first tries an explicit data usage screen and falls back to wireless settings if that start
 * throws.
 */
package com.quadetra.netify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class NetworkActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Skipping the initial sticky broadcast keeps a receiver registered for a sticky action
        // from acting on the retained intent delivered at registration.
        if (!isInitialStickyBroadcast()) {

            String networkToDisable = intent.getStringExtra(Constants.DISABLE_NETWORK_EXTRA_ACTION);
            if (networkToDisable == null) {
                return;
            }

            // Values matching neither constant fall through and do nothing.
            switch (networkToDisable) {
                case Constants.ACTION_WIFI_SETTINGS:
                    Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // NEW_TASK is required because the context is not an Activity.
                    wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(wifiSettingsIntent);
                    // Collapse the notification shade so the opened screen is visible
                    context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    break;
                case Constants.ACTION_DATA_SETTINGS:
                    try {
                        Intent dataMangerIntent = new Intent(Intent.ACTION_MAIN);
                        // This explicit component may be absent on some devices, in which case
                        // startActivity throws and the catch below takes over.
                        dataMangerIntent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                        dataMangerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dataMangerIntent);
                        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    } catch (Exception e) {
                        Log.e("Netify", "Failed to open Data usage screen, opening Wireless settings instead...");
                        Intent disableMobileDataIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        disableMobileDataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(disableMobileDataIntent);
                        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    }
                    break;
            }
        }
    }
}
