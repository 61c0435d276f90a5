/*
 * Stand-in for Google Play services' LocationSettingsStatusCodes (the served client binds to the
 * Google Play services app, which no host here has): the codes the settings check answers with, as
 * the app's switch statements use them.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
