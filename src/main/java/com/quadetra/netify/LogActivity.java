/*
 * Shows the log text from NLog on a screen whose toolbar menu can clear, share, refresh or copy
 * it. setLogTextView reloads the view from the logger and runs on creation and after a refresh or
 * clear. Clearing takes two taps on the clear item within two seconds. clearArmed tracks this: the
 * first tap sets it and a delayed task resets it.
 */
package com.quadetra.netify;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetra.netify.utils.NLog;

/**
 * Shows logs
 */

public class LogActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Set by the first tap on clear, which arms the two-tap clear action.
     */
    boolean clearArmed = false;
    NLog logger;
    Toast askAgainToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        // The logger must be set before setLogTextView runs at the end of onCreate.
        logger = NLog.from(this);

        toolbar  = (Toolbar) findViewById(R.id.log_ToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setLogTextView();
    }

    /**
     * Set log content in text view
     */
    public void setLogTextView(){
        TextView logView = (TextView) findViewById(R.id.log_Text);

        // An empty log shows a placeholder message in the default font; any other text is read
        // from the logger a second time and shown in monospace.
        if (!logger.readLog().equals("")){
            logView.setText(logger.readLog());
            logView.setTypeface(Typeface.MONOSPACE);
        } else {
            logView.setText(R.string.log_no_input);
            logView.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // The first tap arms clearing, warns with a long toast and a 100 ms buzz, and
                // schedules a disarm after 2000 ms. For example, taps at 0 ms and 1500 ms clear
                // the log, while taps at 0 ms and 2500 ms only arm it again.
                if (!clearArmed) {
                    clearArmed = true;
                    askAgainToast = Toast.makeText(LogActivity.this, R.string.toast_clear_log_1, Toast.LENGTH_LONG);
                    askAgainToast.show();
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearArmed = false;
                        }
                    }, 2000);
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(100);
                } else {
                    // askAgainToast is always set before clearArmed becomes true, so it is
                    // non-null here.
                    logger.clearLog();
                    // Cancels the pending warning toast so the confirmation is not queued behind
                    // it.
                    askAgainToast.cancel();
                    Toast.makeText(LogActivity.this, R.string.toast_clear_log_2, Toast.LENGTH_SHORT).show();
                    setLogTextView();
                    clearArmed = false;
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // A longer 200 ms buzz marks a finished clear, as opposed to the 100 ms arming
                    // buzz.
                    v.vibrate(200);
                }
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares the whole log as plain text with a subject, through a chooser so the user
                // picks the target app each time.
                sendIntent.putExtra(Intent.EXTRA_TEXT, logger.readLog());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_menu_share_SUBJECT));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.log_menu_share_SHARE_TO)));
                break;
            case R.id.action_refresh:
                setLogTextView();
                Toast.makeText(LogActivity.this, R.string.toast_refresh_log, Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The label is only a description of the clip; the log text is its content.
                ClipData clip = ClipData.newPlainText("simple text", logger.readLog());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(LogActivity.this, getString(R.string.toast_copy_log), Toast.LENGTH_SHORT).show();
                break;
        }
        // Every item, handled here or not, is also passed to super, and super's result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
