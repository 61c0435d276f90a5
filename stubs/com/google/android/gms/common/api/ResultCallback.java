/*
 * Stand-in for Google Play services' ResultCallback (the served client binds to the Google Play
 * services app, which no host here has): what the app hands to PendingResult.setResultCallback.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
