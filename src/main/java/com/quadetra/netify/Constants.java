/*
 * Holds fixed codes shared across the app, along with preference keys read from string resources.
 * NetifyNotification.build switches on the network type ints to pick the text, icon and channel,
 * and the intent strings tag the broadcasts that its pending intents send. The PREF_* keys are
 * plain mutable statics that stay null until resolvePreferences runs with a Context. Each reader
 * shown here (AboutAppActivity.onCreate, onPreferenceClick and NetifyNotification.build) calls it
 * first, and any new reader has to do the same.
 */
package com.quadetra.netify;

import android.content.Context;

/**
 * Shared constants and preference keys.
 */

public class Constants {

    /**
     * Network types
     */
    static final int NETWORK_TYPE_NONE = 0;
    /**
     * These values must stay distinct because build() uses them as switch cases; a value outside 0
     * to 2 skips every case and leaves the notification without the title, text, icon and per-type
     * channel that those cases set.
     */
    static final int NETWORK_TYPE_WIFI = 1;
    static final int NETWORK_TYPE_CELLULAR = 2;

    /**
     * Intent actions and notification ids
     */
    public static final String DISABLE_NETWORK_ACTION = "com.elwin.netify.NETWORK_ACTION";
    /**
     * These three strings are not broadcast actions themselves. Each one is put as the
     * DISABLE_NETWORK_EXTRA_ACTION extra of a DISABLE_NETWORK_ACTION broadcast, to say which event
     * fired: deletion of the notification, or one of the two settings buttons.
     */
    public static final String ACTION_NOTIFICATION_DELETED = "com.elwin.netify.ACTION_NOTIFICATION_DELETED";
    public static final String ACTION_WIFI_SETTINGS = "com.elwin.netify.ACTION_WIFI_SETTINGS";
    public static final String ACTION_DATA_SETTINGS = "com.elwin.netify.ACTION_DATA_SETTINGS";
    /**
     * The extra key under which one of the ACTION_* values above is carried.
     */
    public static final String DISABLE_NETWORK_EXTRA_ACTION = "com.elwin.netify.NETWORK_ACTION_EXTRA";
    static final int NOTIFICATION_ID = 6384391;
    static final int NOTIFICATION_ID_STATUS = 638439;

    /**
     * Preferences
     */
    public static String PREF_NOTIFICATION_WIFI;
    /**
     * The keys form three groups by network state (wifi, cellular, none), each with vibrate,
     * sound, selected-sound and LED keys. Only wifi and cellular have a data-count key, because
     * resolveNonePreferences applies no style.
     */
    public static String PREF_NOTIFICATION_VIBRATE_WIFI;
    public static String PREF_NOTIFICATION_SOUND_WIFI;
    public static String PREF_NOTIFICATION_SELECTED_SOUND_WIFI;
    public static String PREF_NOTIFICATION_LED_WIFI;
    public static String PREF_NOTIFICATION_DATA_COUNT_WIFI;
    public static String PREF_NOTIFICATION_CELLULAR;
    public static String PREF_NOTIFICATION_VIBRATE_CELLULAR;
    public static String PREF_NOTIFICATION_SOUND_CELLULAR;
    public static String PREF_NOTIFICATION_SELECTED_SOUND_CELLULAR;
    public static String PREF_NOTIFICATION_LED_CELLULAR;
    public static String PREF_NOTIFICATION_DATA_COUNT_CELLULAR;
    public static String PREF_NOTIFICATION_NONE;
    public static String PREF_NOTIFICATION_VIBRATE_NONE;
    public static String PREF_NOTIFICATION_SOUND_NONE;
    public static String PREF_NOTIFICATION_SELECTED_SOUND_NONE;
    public static String PREF_NOTIFICATION_LED_NONE;
    public static String PREF_NOTIFICATION_SETTINGS;
    public static String PREF_BEHAVIOUR_DISMISS;
    public static String PREF_BEHAVIOUR_WHEN;
    public static String PREF_BEHAVIOUR_BOOT;
    public static String PREF_BEHAVIOUR_STATUS;
    public static String PREF_LOG_CLEAR;
    public static String PREF_LOG_ENABLE;
    public static String PREF_LOG_CONTENTS;
    public static String PREF_ABOUT;
    public static String PREF_ABOUT_VERSION;
    public static String PREF_ABOUT_WEBSITE;
    public static String PREF_ABOUT_CONTACT;
    public static String PREF_ABOUT_HELP_DEVELOPER;

    /**
     * Resolve preference keys from string resources.
     * @param context Context for resolving
     */
    public static void resolvePreferences(Context context) {
        // Every call overwrites each key from the given context's resources, so repeated calls
        // just assign the same values again.
        PREF_NOTIFICATION_WIFI = context.getString(R.string.pref_notification_wifi);
        PREF_NOTIFICATION_VIBRATE_WIFI = context.getString(R.string.pref_notification_vibrate_wifi);
        PREF_NOTIFICATION_SOUND_WIFI = context.getString(R.string.pref_notification_sound_wifi);
        PREF_NOTIFICATION_SELECTED_SOUND_WIFI = context.getString(R.string.pref_notification_selectedSound_wifi);
        PREF_NOTIFICATION_LED_WIFI = context.getString(R.string.pref_notification_LED_wifi);
        PREF_NOTIFICATION_DATA_COUNT_WIFI = context.getString(R.string.pref_notification_data_count_wifi);
        PREF_NOTIFICATION_CELLULAR = context.getString(R.string.pref_notification_cellular);
        PREF_NOTIFICATION_VIBRATE_CELLULAR = context.getString(R.string.pref_notification_vibrate_cellular);
        PREF_NOTIFICATION_SOUND_CELLULAR = context.getString(R.string.pref_notification_sound_cellular);
        PREF_NOTIFICATION_SELECTED_SOUND_CELLULAR = context.getString(R.string.pref_notification_selectedSound_cellular);
        PREF_NOTIFICATION_LED_CELLULAR = context.getString(R.string.pref_notification_LED_cellular);
        PREF_NOTIFICATION_DATA_COUNT_CELLULAR = context.getString(R.string.pref_notification_data_count_cellular);
        PREF_NOTIFICATION_NONE = context.getString(R.string.pref_notification_none);
        PREF_NOTIFICATION_VIBRATE_NONE = context.getString(R.string.pref_notification_vibrate_none);
        PREF_NOTIFICATION_SOUND_NONE = context.getString(R.string.pref_notification_sound_none);
        PREF_NOTIFICATION_SELECTED_SOUND_NONE = context.getString(R.string.pref_notification_selectedSound_none);
        PREF_NOTIFICATION_LED_NONE = context.getString(R.string.pref_notification_LED_none);
        PREF_BEHAVIOUR_DISMISS = context.getString(R.string.pref_behaviour_dismiss);
        PREF_BEHAVIOUR_WHEN = context.getString(R.string.pref_behaviour_when);
        PREF_BEHAVIOUR_BOOT = context.getString(R.string.pref_behaviour_boot);
        PREF_BEHAVIOUR_STATUS = context.getString(R.string.pref_behaviour_status);
        PREF_LOG_ENABLE = context.getString(R.string.pref_log_enable);
        PREF_LOG_CLEAR = context.getString(R.string.pref_log_clear);
        PREF_NOTIFICATION_SETTINGS = context.getString(R.string.pref_notification_settings);
        PREF_ABOUT = context.getString(R.string.pref_about);
        PREF_ABOUT_VERSION = context.getString(R.string.pref_about_version);
        PREF_ABOUT_WEBSITE = context.getString(R.string.pref_about_website);
        PREF_ABOUT_CONTACT = context.getString(R.string.pref_about_contact);
        PREF_ABOUT_HELP_DEVELOPER = context.getString(R.string.pref_about_help_developer);
        // PREF_LOG_CONTENTS comes last, but no key depends on another, so the order of these
        // assignments has no effect.
        PREF_LOG_CONTENTS = context.getString(R.string.pref_log_contents);
    }
}
