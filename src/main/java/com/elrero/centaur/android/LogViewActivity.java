/*
 * Shows the app's own log, or on request the system logcat dump, in a scrolling TextView, trimmed
 * to GlobalState.logViewMaxSize characters with a truncation notice in front. Menu items switch
 * the view to logcat or write network statistics into the app log and redisplay it. The toolbar
 * arrow acts as a back press.
 */
package com.elrero.centaur.android;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrero.common.MiLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogViewActivity extends MIActivity {
    private static final String TAG = "MILogView";
    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logview_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(R.string.logview_toolbar_text);
        setSupportActionBar(mToolbar);
        // Passing a null theme to getDrawable loads the drawable without theme attributes.
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_18dp, null));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewMILog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the viewLogcat item only if logcat viewing is enabled.
        if (GlobalState.logViewLogcat) {
            // Picks the item by position, so it depends on the second entry of R.menu.log_view; it
            // stays hidden unless logcat viewing is enabled.
            MenuItem logcat = menu.getItem(1);
            logcat.setEnabled(true).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.log_view_system:
                viewLogcat();
                break;
            case R.id.log_netstats:
                // Writes the statistics into the app log first, so the reread in viewMILog
                // includes them.
                MiLog.f(TAG, NetStats.print(getApplicationContext()));
                viewMILog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void viewMILog() {
        // Reads at most GlobalState.logViewMaxSize of log content, using the truncated message as
        // the prefix.
        String logText = MiLog.readLogContent(GlobalState.logViewMaxSize, getString(R.string.log_truncated_msg));
        final TextView tv = (TextView) findViewById(R.id.logTextView);
        if (tv != null) {
            tv.setText(logText);
            final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
            if (sv != null) {

                // Scroll to the end of the log after each layout pass
                ViewTreeObserver vto = sv.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Posting defers the scroll until the layout pass is done, so it uses the
                        // final content height.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }
    }

    public void viewLogcat() {
        try {
            // The -d flag makes logcat dump its buffer and exit, so the read loop below ends at
            // end of stream.
            java.lang.Process process = Runtime.getRuntime().exec(
                    "logcat -d " + GlobalState.logcatParams );

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            String lineSep = System.getProperty("line.separator");
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(lineSep);
            }
            bufferedReader.close();
            process.destroy();

            TextView tv = (TextView) findViewById(R.id.logTextView);
            if (tv != null) {
                String out;
                // Keep only the tail of the log, measured in characters
                if (log.length() > GlobalState.logViewMaxSize) {
                    // Keeps the last logViewMaxSize characters: with a limit of 1000 and 1500
                    // read, characters 500 to 1499 follow the notice.
                    out = getString(R.string.log_truncated_msg) + log.substring(log.length() - GlobalState.logViewMaxSize);
                } else {
                    out = log.toString();
                }
                tv.setText(out);
            }
        } catch (Exception e) {
            MiLog.e(TAG, e.getMessage());
        }
    }
}
