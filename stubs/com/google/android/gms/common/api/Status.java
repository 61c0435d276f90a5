/*
 * Stand-in for Google Play services' Status (the served client binds to the Google Play services app,
 * which no host here has): a status code, and for the location settings check a resolution that opens
 * the system's location settings (the screen where the user turns location on) for the caller's
 * request code. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The answer comes back in the activity's onActivityResult under requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
