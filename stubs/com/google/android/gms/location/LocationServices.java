/*
 * Stand-in for Google Play services' LocationServices (the served client binds to the Google Play
 * services app, which no host here has, so no location would ever reach the app): the same entry
 * points, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
