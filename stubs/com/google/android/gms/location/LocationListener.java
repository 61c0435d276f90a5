/*
 * Stand-in for Google Play services' location listener (the served client binds to the Google Play
 * services app, which no host here has): the fused location callback the app's screens and services
 * implement.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
