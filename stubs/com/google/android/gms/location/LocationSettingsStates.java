/*
 * Stand-in for Google Play services' LocationSettingsStates (the served client binds to the Google
 * Play services app, which no host here has): the app fetches it from the settings result but reads
 * nothing from it.
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
