/*
 * Opens the About screen with all four About keys cleared and checks that it fills in the version
 * summary on its own and that tapping a list row starts a browser view intent.
 */
package com.quadetra.netify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void firstScreenShowsVersionAndLinksOpenBrowser() {
        // As when Android brings About back in a new process: nothing has resolved the keys yet.
        Constants.PREF_ABOUT_VERSION = null;
        Constants.PREF_ABOUT_WEBSITE = null;
        Constants.PREF_ABOUT_CONTACT = null;
        Constants.PREF_ABOUT_HELP_DEVELOPER = null;

        // Setup must resolve the keys again, because the assertion below looks the version
        // preference up by its string resource rather than through Constants.
        AboutAppActivity activity = Robolectric.setupActivity(AboutAppActivity.class);
        assertEquals("1.0", activity.findPreference(activity.getString(R.string.pref_about_version)).getSummary());

        ListView list = activity.getListView();
        // Position 2 is the contact row in the current list order; if the preference XML is
        // reordered, a different intent is started here.
        list.performItemClick(null, 2, 2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.devsite.example/blog/contact/", browser.getDataString());
    }
}
