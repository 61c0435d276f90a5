/*
 * Stand-in for Google Play services' API token (the served client binds to the Google Play services
 * app, which no host here has): the app only hands LocationServices.API to GoogleApiClient.Builder.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
