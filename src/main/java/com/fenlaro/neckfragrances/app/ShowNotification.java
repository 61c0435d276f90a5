/*
 * Reads the notification through CustomerDetails' getters, fills three text views and an optional
 * image, then records the read state in the database by the notification's id.
 */
package com.fenlaro.neckfragrances.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.CustomerDetails;

/**
 * Shows the notification that the list put in AppHelper.selectedNotification and marks it read.
 * With none there (e.g. after the process was restarted) it closes.
 */
public class ShowNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomerDetails notification = AppHelper.selectedNotification;
        // The check runs before setContentView, so a missing notification closes the screen
        // without drawing it.
        if (notification == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_show_notification);
        setTitle(notification.getAccountId());
        ((TextView) findViewById(R.id.txt_notification_title)).setText(notification.getAccountId());
        ((TextView) findViewById(R.id.txt_notification_message)).setText(notification.getMessage());
        ((TextView) findViewById(R.id.txt_notification_time)).setText(
                AppHelper.formatDate(Long.parseLong(notification.getTime()), "yyyy-MM-dd HH:mm"));
        // Glide loads only when an image name is set; the URL is AppHelper.notificationImagesUrl
        // with the name appended.
        if (notification.getImage() != null && !notification.getImage().isEmpty()) {
            Glide.with(this).load(AppHelper.notificationImagesUrl + notification.getImage())
                    .into((ImageView) findViewById(R.id.img_notification));
        }
        // getFirstName returns the notification id, which is what markNotificationRead receives.
        new AppDatabaseHelper(this).markNotificationRead(notification.getFirstName());
    }
}
