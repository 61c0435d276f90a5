/*
 * Stand-in for Google Play services' LocationRequest (the served client binds to the Google Play
 * services app, which no host here has): how often and how precisely the app wants fixes. Only the
 * members the app calls.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Until the app sets them: an hour between fixes, no more often than every ten minutes, and
    // balanced power (102), which asks the network provider only.
    int priority = 102;
    long interval = 60 * 60 * 1000L;
    long fastestInterval = 10 * 60 * 1000L;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval
                + ", fastestInterval=" + fastestInterval + "}";
    }
}
