package com.quadetra.netify;

import android.content.Intent;
import android.os.Bundle;

import com.quadetra.netify.utils.AppCompatPreferenceActivity;

/**
 * The launcher: shows the settings and starts the monitoring service.
 */

public class MainActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_settings);

        // A second start would re-run handlePreferences, which resets the live count to zero.
        if (!Boolean.TRUE.equals(NetworkMonitoringService.serviceRunning)) {
            startService(new Intent(this, NetworkMonitoringService.class));
        }
    }
}
