/*
 * Forwards a boot broadcast to StartAfterBootService's work queue unless the boot preference is
 * set false, and an unset preference counts as on.
 */
package com.quadetra.netify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quadetra.netify.Constants;

/**
 * Hands the boot broadcast to StartAfterBootService when starting at boot is on.
 */
public class StartAfterBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot key is read from Constants on the next line, so the keys are resolved first.
        Constants.resolvePreferences(context);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.PREF_BEHAVIOUR_BOOT, true)) {
            StartAfterBootService.enqueueWork(context, intent);
        }
    }
}
