/*
 * Reads and clears log text kept in the app's default shared preferences, through one lazily
 * created instance.
 */
package com.quadetra.netify.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetra.netify.R;

public class NLog {

    private static NLog instance;

    private final Context context;
    private SharedPreferences prefs;

    private NLog(Context ctx) {
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static NLog from(Context context) {
        // Only the first call's context is stored; contexts passed in later calls are ignored.
        if (instance == null) {
            instance = new NLog(context);
        }
        return instance;
    }

    public String readLog() {
        // Returns an empty string when no log text has been stored.
        return prefs.getString(context.getString(R.string.pref_log_contents), "");
    }

    public void clearLog() {
        prefs.edit().remove(context.getString(R.string.pref_log_contents)).apply();
    }
}
