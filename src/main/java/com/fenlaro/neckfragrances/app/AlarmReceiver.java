/*
 * Turns any received broadcast into a "Logout" notification whose tap opens LoginActivity with its
 * parent activities rebuilt beneath it.
 */
package com.fenlaro.neckfragrances.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenlaro.neckfragrances.R;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        Intent intent = new Intent(context, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LoginActivity.class);

        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT reuses an existing pending intent for request code 0 and replaces
        // its extras with this intent's.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);

        // The channel has to be set before the notification is built
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.fenlaro.neckfragrances.channelId");
        }

        Notification notification = builder.setContentTitle("Logout")
                .setContentText("Please Logout ..").setTicker("New Message Alert!")
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent).build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs an existing channel, so the channel with the id set
        // above is created before notify; creating it again with the same id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("com.fenlaro.neckfragrances.channelId", "NotificationDemo", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each new alarm replace the earlier notification instead of adding
        // another.
        notificationManager.notify(0, notification);

    }


}
