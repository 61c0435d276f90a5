/*
 * Stand-in for Google Play services' PendingResult (the served client binds to the Google Play
 * services app, which no host here has): the result is worked out and handed to the callback on the
 * main looper, as the served client answers. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R> {

    /** Works out the answer when it is delivered. */
    protected abstract R result();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result());
            }
        });
    }
}
