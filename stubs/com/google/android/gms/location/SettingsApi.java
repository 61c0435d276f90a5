/*
 * Stand-in for Google Play services' location settings check (the served client binds to the Google
 * Play services app, which no host here has): answers from whether the device's GPS provider is on,
 * SUCCESS if it is, else RESOLUTION_REQUIRED (whose resolution opens the system's location settings).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        final Context context = client.getContext();
        return new PendingResult<LocationSettingsResult>() {
            @Override
            protected LocationSettingsResult result() {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                return new LocationSettingsResult(new Status(gpsOn
                        ? LocationSettingsStatusCodes.SUCCESS
                        : LocationSettingsStatusCodes.RESOLUTION_REQUIRED), new LocationSettingsStates());
            }
        };
    }
}
