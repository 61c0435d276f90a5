/*
 * Stand-in for Firebase Cloud Messaging's service (push needs Google's servers and the app's Google
 * credentials, neither of which is here): a plain Service that the host hands a received message
 * (onMessageReceived) or a new registration token (onNewToken). Both do nothing unless overridden.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
