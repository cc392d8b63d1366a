/*
 * Shows the app's About screen as a preference list with a toolbar added by hand. It puts the
 * installed version name in the version item's summary and opens a browser page when the website,
 * contact or help item is tapped. onCreate works in a fixed order: it adds the toolbar, loads the
 * preference XML, then calls Constants.resolvePreferences so that the static keys passed to
 * findPreference hold values. onPreferenceClick compares the tapped item's key against those same
 * keys, so they must match the keys in the preference XML.
 */
package com.quadetra.netify;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadetra.netify.utils.AppCompatPreferenceActivity;

/**
 * This class is reponsible for showing About preferences.
 * Clicking on the preference item opens a webpage
 */

public class AboutAppActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {


    SharedPreferences mPrefs;
    SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    RingtonePreference mRingtonePref;
    Toolbar toolbar;
    String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        addPreferencesFromResource(R.xml.main_about_app);
        // Must run before the findPreference calls below, because the PREF_ABOUT_* keys stay null
        // until it runs.
        Constants.resolvePreferences(this);

        //Set version name in summary
        Preference versionPref = findPreference(Constants.PREF_ABOUT_VERSION);
        try {
            PackageManager manager = this.getPackageManager();
            // Flag 0 asks for no extra package details; only versionName is read.
            PackageInfo info = manager.getPackageInfo (this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e){
            versionName = getString(R.string.prefs_about_app_version_error);
        }
        versionPref.setSummary(versionName);

        //Add listeners
        Preference websitePref = findPreference(Constants.PREF_ABOUT_WEBSITE);
        Preference contactPref = findPreference(Constants.PREF_ABOUT_CONTACT);
        Preference helpDeveloperPref = findPreference(Constants.PREF_ABOUT_HELP_DEVELOPER);
        // All three items share this activity as their listener, and onPreferenceClick tells them
        // apart by key.
        websitePref.setOnPreferenceClickListener(this);
        contactPref.setOnPreferenceClickListener(this);
        helpDeveloperPref.setOnPreferenceClickListener(this);
    }

    /**
     * Adds a Toolbar above the preference list and makes it the support action bar, with a
     * different layout approach on each side of the API level check.
     */
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Walks three parents up from the list to reach a container, then inserts the toolbar
            // at index 0 so it is laid out before the list; this depends on how deep the list sits
            // in the preference layout.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.view_toolbar, root, false);
            root.addView(toolbar, 0);
        } else {
            // Older APIs: the content frame's first child is taken as the list, all children are
            // removed, and the list and toolbar are added back with the toolbar last, so the
            // toolbar is drawn over the top edge of the list.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);
            root.removeAllViews();
            toolbar = (Toolbar) LayoutInflater.from(this)
                    .inflate(R.layout.view_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // The list is padded down by the theme's action bar size so its first row is not
            // hidden under the toolbar; if that attribute does not resolve, the toolbar's own
            // height is used, which is 0 before the view has been laid out.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = toolbar.getHeight();
            }

            content.setPadding(0, height, 0, 0);
            root.addView(content);
            root.addView(toolbar);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //Handle toolbar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen, and the event is still passed on to super below.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are resolved again before comparing, so the comparisons use values from the
        // resources even if the static fields were never filled in this process.
        Constants.resolvePreferences(this);
        if (preference.getKey().equals(Constants.PREF_ABOUT_WEBSITE)){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devsite.example/blog/"));
            startActivity(browserIntent);
        } else if (preference.getKey().equals(Constants.PREF_ABOUT_CONTACT)){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devsite.example/blog/contact/"));
            startActivity(browserIntent);
        } else if (preference.getKey().equals(Constants.PREF_ABOUT_HELP_DEVELOPER)){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devsite.example/developer/help_the_developer.php?app_name=Netify"));
            startActivity(browserIntent);
        }
        // Returning true marks every click as handled, including a key that matches none of the
        // three branches.
        return true;
    }
}
