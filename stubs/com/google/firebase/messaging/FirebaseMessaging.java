/*
 * Stand-in for Firebase Cloud Messaging's topic client (push needs Google's servers and the app's
 * Google credentials, neither of which is here): there is no push service to tell about a topic, so
 * subscribing only leaves a log line. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic " + topic + " (no push service here)");
    }
}
