/*
 * Opens LogActivity over log text written straight into the default shared preferences, then
 * checks what its text view shows and what each menu action does. openWithLog stores the text
 * before setup, so the activity reads it when it is created. The clear test also reads the log
 * back through NLog. NLog caches its first context, so that cache is dropped before each test.
 */
package com.quadetra.netify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quadetra.netify.utils.NLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Before
    public void forgetEarlierContext() throws Exception {
        // NLog.from keeps the first context it is given, and that would be an earlier test's.
        Field instance = NLog.class.getDeclaredField("instance");
        // The field is private and static, so it is opened by reflection and set with no instance.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LogActivity openWithLog(String log) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_log_contents), log).commit();
        return Robolectric.setupActivity(LogActivity.class);
    }

    private String shownText(LogActivity activity) {
        return ((TextView) activity.findViewById(R.id.log_Text)).getText().toString();
    }

    @Test
    public void showsLogOrPlaceholder() {
        assertEquals("line 1\nline 2", shownText(openWithLog("line 1\nline 2")));
        // An empty log shows the placeholder string, not an empty view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.log_no_input), shownText(openWithLog("")));
    }

    @Test
    public void clearNeedsSecondTapWithinTwoSeconds() {
        LogActivity activity = openWithLog("entry");
        String placeholder = activity.getString(R.string.log_no_input);

        // A first tap only arms the clear and leaves the text as it was.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals("entry", shownText(activity));
        // Idling 2100 ms lets the two-second window run out, so the next tap counts as a first tap
        // again and still clears nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals("entry", shownText(activity));

        // This second tap falls inside the window, so the view shows the placeholder and the
        // stored log becomes empty.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals(placeholder, shownText(activity));
        assertEquals("", NLog.from(activity).readLog());
    }

    @Test
    public void shareCopyAndRefresh() {
        LogActivity activity = openWithLog("entry");

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser that wraps the ACTION_SEND intent, so the send intent is taken
        // from the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("entry", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("entry", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The stored log changes without the activity knowing, so refresh has to read it again
        // from preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_log_contents), "entry\nnext").commit();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("entry\nnext", shownText(activity));
    }
}
