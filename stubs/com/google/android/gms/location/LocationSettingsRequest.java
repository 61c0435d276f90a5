/*
 * Stand-in for Google Play services' LocationSettingsRequest (the served client binds to the Google
 * Play services app, which no host here has): the requests the settings check is about. The
 * stand-in's check looks at the GPS provider only. Only the members the app calls.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    @Override
    public String toString() {
        return "LocationSettingsRequest" + requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** The stand-in's resolution is always the system's settings screen, so nothing changes. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
