/*
 * Stand-in for Google Play services' fused location provider (the served client binds to the Google
 * Play services app, which no host here has): hands each request on to
 * android.location.LocationManager, on the GPS provider for high accuracy and on the network provider,
 * so a location given to the device reaches the app's listener on the main looper. Fixes come no more
 * often than the request's fastest interval. Like the fused provider, a request is first answered with
 * the newest fix the device already has, if any. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Relay> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Needs the location permission, like the served provider (SecurityException without it). */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        // A second request for the same listener replaces the first.
        removeLocationUpdates(client, listener);

        LocationManager locationManager = locationManager(client);
        final Relay relay = new Relay(listener, locationManager);
        synchronized (relays) {
            relays.put(listener, relay);
        }
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);

        long minTime = Math.min(request.interval, request.fastestInterval);
        List<String> present = locationManager.getAllProviders();
        Location newest = null;
        for (String provider : providers) {
            if (!present.contains(provider)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, minTime, 0f, relay, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest != null) {
            final Location first = newest;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    relay.onLocationChanged(first);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Relay relay;
        synchronized (relays) {
            relay = relays.remove(listener);
        }
        if (relay != null) {
            relay.stop();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Passes the framework's fixes to the app's listener until its updates are removed. */
    private static final class Relay implements android.location.LocationListener {
        private final LocationListener listener;
        private final LocationManager locationManager;
        private volatile boolean stopped;

        Relay(LocationListener listener, LocationManager locationManager) {
            this.listener = listener;
            this.locationManager = locationManager;
        }

        void stop() {
            stopped = true;
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!stopped) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
