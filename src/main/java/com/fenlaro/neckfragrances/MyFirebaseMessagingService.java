/*
 * Handles incoming Firebase Cloud Messaging traffic. A data payload is stored through
 * AppDatabaseHelper, and a notification payload is shown as a system notification that opens
 * LoginActivity. Each new registration token is saved with AppHelper. The two payload checks are
 * independent, so one message can be both stored and displayed.
 */
package com.fenlaro.neckfragrances;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlaro.neckfragrances.app.LoginActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            try {
                Map<String, String> params = remoteMessage.getData();

                // Any exception from saving is caught and printed, so a notification payload in
                // the same message is still shown.
                new AppDatabaseHelper(this).saveNotification(params);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }

    }

    private void showNotification(String body) {

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP brings an existing LoginActivity to the top instead of stacking another copy,
        // and FLAG_ONE_SHOT below lets the pending intent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, /* Request code */ 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // On Android 8 and later, the notification appears only if a channel with this id exists.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vini_hz));
        notificationBuilder.setSmallIcon(R.drawable.vini_circle);
        notificationBuilder.setContentTitle("FCM R Message");
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is always 0, so each new message replaces the one already on screen
        // rather than adding another.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Stores the new FCM token.
     */
    @Override
    public void onNewToken(String token) {
        saveToken(token);
        super.onNewToken(token);
    }

    private void saveToken(String token) {
        // The token is only stored locally here; nothing in this service sends it anywhere.
        AppHelper.setFcmToken(this, token);
    }

}
