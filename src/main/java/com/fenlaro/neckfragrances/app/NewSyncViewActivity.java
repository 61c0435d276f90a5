/*
 * Shows the progress of a sync run by NewSyncService. onCreate saves the intent's "action" extra
 * into the static syncAction, starts the service and registers for local "ProgressUpdate"
 * broadcasts. Each broadcast moves a two-level progress bar, replaces the status line and appends
 * JSON text to a scrolling log. The receiver is removed in onDestroy.
 */
package com.fenlaro.neckfragrances.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.newService.NewSyncService;

public class NewSyncViewActivity extends AppCompatActivity {
    TextView infoText, progressInfoText;
    ProgressBar progressBar;
    ScrollView scrollView;
    /**
     * Public and static, so the value outlives this activity and any class can read it. It starts
     * as "sync_all" and is replaced in each onCreate.
     */
    public static String syncAction = "sync_all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sync_view_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        infoText = (TextView) findViewById(R.id.info);
        progressInfoText = (TextView) findViewById(R.id.progressInfo);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // getExtras() returns null when the intent has no extras, so the catch sets "today".
            // Extras without an "action" key set syncAction to null.
            syncAction = getIntent().getExtras().getString("action");
        } catch (Exception er) {
            syncAction = "today";
            er.printStackTrace();
        }
        // LocalBroadcastManager does not queue messages, so only broadcasts sent after the
        // registration below reach the receiver.
        startService(new Intent(getApplicationContext(), NewSyncService.class));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver
                , new IntentFilter("ProgressUpdate"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    /**
     * Extras missing from a broadcast default to 0 for both progress values and to null for the
     * two strings.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int upProgress = 0;
            int downProgress = 0;
            String progressInfoString = "";
            String jsonString = "";
            try {
                downProgress = intent.getIntExtra("down_progress",0);
            }catch (Exception er){
                er.printStackTrace();
            }
            try {
                upProgress = intent.getIntExtra("up_progress",0);
            }catch (Exception er){
                er.printStackTrace();
            }
            try {
                progressInfoString = intent.getStringExtra("progressInfo");
            }catch (Exception er){
                er.printStackTrace();
            }
            try {
                jsonString = intent.getStringExtra("json");
            }catch (Exception er){
                er.printStackTrace();
            }
            // The bar stays indeterminate until the first broadcast arrives.
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            // up_progress drives the secondary bar and down_progress the primary one, animated on
            // Android N and above.
            progressBar.setSecondaryProgress(upProgress);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(downProgress, true);
            } else {
                progressBar.setProgress(downProgress);
            }

            progressInfoText.setText(progressInfoString);
            // The log grows with every broadcast and is never cleared; a missing json extra
            // appends the text "null".
            infoText.append("\n\n" + jsonString);

            infoText.setKeepScreenOn(true);
            // Posting defers the scroll until the appended text has been laid out, so the view
            // reaches the new bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    };
}
