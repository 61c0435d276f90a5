/*
 * Stand-in for Google Play services' connection result (the served client binds to the Google Play
 * services app, which no host here has): the app only receives it in onConnectionFailed. The stand-in
 * client never fails to connect, so none is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
