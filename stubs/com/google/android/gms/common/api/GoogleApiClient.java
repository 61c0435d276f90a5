/*
 * Stand-in for Google Play services' GoogleApiClient (the served client binds to the Google Play
 * services app, which no host here has: connect() would stay "connecting" for ever and no callback
 * would come). This one needs no service: connect() reports the client connected and calls
 * onConnected on the registered callbacks from the main looper, as the served client does once bound.
 * Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Location is the only API there is here, so nothing needs recording. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called and not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingConnection;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /**
     * Connects on the main looper, like the served client: the caller's code after connect() runs
     * first, then the client is connected and each callback gets onConnected(null).
     */
    public synchronized void connect() {
        if (connected || pendingConnection != null) {
            return;
        }
        pendingConnection = new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (pendingConnection != this) {
                        return;
                    }
                    pendingConnection = null;
                    connected = true;
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        };
        handler.post(pendingConnection);
    }

    public synchronized void disconnect() {
        if (pendingConnection != null) {
            handler.removeCallbacks(pendingConnection);
            pendingConnection = null;
        }
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** The context the client was built with, for the location stand-ins. */
    public Context getContext() {
        return context;
    }
}
