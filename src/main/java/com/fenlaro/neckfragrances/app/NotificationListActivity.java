/*
 * Lists the notifications saved in the local database. onCreate clears
 * AppHelper.openNotificationsOnHome, opens AppDatabaseHelper and fills a ListView through
 * NotificationAdapter. Both the back key and onBackPressed return to HomeActivity with CLEAR_TOP
 * instead of the default finish. With no stored notifications, no adapter is set and the list
 * shows nothing.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.NotificationAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.CustomerDetails;

import java.util.ArrayList;
import java.util.List;

public class NotificationListActivity extends AppCompatActivity {
    AppDatabaseHelper notificationStore;
    private List<CustomerDetails> notifications;
    private ListView listView;
    private NotificationAdapter adapter;

    /**
     * Copies the stored rows into a new list; an adapter is attached only when there is at least
     * one row.
     */
    private void loadNotifications() {
        notifications = new ArrayList<CustomerDetails>(notificationStore.getNotifications());
        if (notifications.size() > 0) {
            Log.d("NTitle", "Size: " + notifications.size());
            adapter = new NotificationAdapter(notifications, NotificationListActivity.this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        listView = findViewById(R.id.notification_list);
        notifications = new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");

        // CLEAR_TOP closes the activities above an existing HomeActivity, this one included. super
        // is not called, so the default finish does not run.
        Intent setIntent = new Intent(NotificationListActivity.this, HomeActivity.class);
        setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(setIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The flag is cleared as soon as this screen opens.
        AppHelper.openNotificationsOnHome = false;
        notificationStore = new AppDatabaseHelper(NotificationListActivity.this);
        initViews();
        loadNotifications();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is the API level as a string. The check admits levels above ECLAIR
        // (5), and repeat count 0 makes a held back key act only once.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
