/*
 * Started service that takes one location reading and stores it through
 * AppDatabaseHelper.insertLocation. onStartCommand resets the fix state, checks permission and
 * GPS, and otherwise connects a fused location client. A failed check opens AlertActivity and
 * stops the service. onConnected requests high-accuracy updates and arms a six second timer.
 * onLocationChanged keeps the best fix in static fields, and the timer or a later update calls
 * saveLocation. saveLocation writes a fix when one was found and stops the service.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fenlaro.neckfragrances.app.AlertActivity;

public class SyncLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Counts updates in the current run; reset by onStartCommand and after each save.
     */
    private int attemptCount;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;

    /**
     * Static, so values remain from an earlier run and can be read from other classes; accuracy is
     * reset to 100000 at each start and stands for "no fix yet".
     */
    public static Double latitude,longitude;
    public static Float accuracy;

    /**
     * True while the six second timer is armed; only the timer itself sets it back to false, and
     * it acts only if the flag is still true.
     */
    public Boolean isWaitingForFix=false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void saveLocation(){
        // All three values must be present. Accuracy alone is not enough, because onStartCommand
        // sets it before any fix arrives, and it stays at that placeholder until this run gets one.
        if(accuracy != null && longitude != null && latitude != null && accuracy < 100000){
            dbHelper = new AppDatabaseHelper(this );
            database = dbHelper.getWritableDatabase();
            dbHelper.insertLocation(database,longitude,latitude,accuracy);
            // stopSelf leads to onDestroy, which removes updates and disconnects the client if it
            // is still connected.
            stopSelf();
        }
    }

    private void showGpsAlert(){
        Intent intent = new Intent(this, AlertActivity.class);
        intent.putExtra("diaType", "gps");
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. The service stops right after launching the alert, so it does
        // not retry by itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf();
    }

    private void showPermissionAlert(){
        Intent intent = new Intent(this, AlertActivity.class);
        intent.putExtra("diaType", "permission");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf();
    }

    /**
     * Each call builds a fresh client and starts an asynchronous connect; onConnected or
     * onConnectionFailed is called later.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected( Bundle connectionHint) {
        locationRequest = new LocationRequest();
        // Updates come at most once every five seconds, so the six second window fits about two;
        // the timer, not the sixth-update branch of onLocationChanged, normally ends a run.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine-location permission, nothing is requested, no timer is armed and nothing
        // here stops the service.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try{
                if(googleApiClient.isConnected()){
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                    // If no update has ended the wait after six seconds, stop listening and save the best fix so far
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(isWaitingForFix == true){
                                    isWaitingForFix = false;
                                    if (googleApiClient!=null) {
                                        if(googleApiClient.isConnected()) {
                                            // Updates are removed and the client is set to null
                                            // before saving, so onLocationChanged can no longer
                                            // reach its save branch in this run.
                                            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, SyncLocationService.this );
                                            googleApiClient.disconnect();
                                        }
                                        googleApiClient=null;
                                    }
                                    saveLocation();
                                    stopSelf();
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 6000);

                    // The flag is set after posting; the Runnable is queued on this thread's
                    // looper, so it cannot run before this method returns.
                    isWaitingForFix = true;
                }
                else{
                    // When this client is not connected, a new one is built and connected, and
                    // onConnected is called again for it.
                    buildGoogleApiClient();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Scheduling", "LocationSyncStarted...");

        // 100000 is the no-fix marker: the first fix reported as more accurate replaces it, and
        // saveLocation refuses to save while it remains.
        accuracy = Float.valueOf(100000);
        attemptCount = 0;

        if(locationManager == null){
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        // From API 23, permission and GPS are both checked; below it only GPS, since permissions
        // are granted at install there. On failure the alert helper has already called stopSelf,
        // and START_STICKY only matters if the system restarts the service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if(checkLocationEnabled() == false){
                return START_STICKY;
            }
        }
        else{
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            }
            else{
                showGpsAlert();
                return START_STICKY;
            }
        }

        // A client left connected by an earlier start is stopped and disconnected before the new
        // one is built, so it no longer sends updates to this listener.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        buildGoogleApiClient();
        return START_STICKY;
    }
    /**
     * Suspension and connection failure are ignored: no updates arrive, no timer is armed and the
     * service is not stopped here.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult) {}

    @Override
    public void onDestroy() {
        try {
            if (googleApiClient!=null) {
                if(googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    googleApiClient.disconnect();
                }
                googleApiClient=null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged( Location location) {

        // Keep only the most accurate fix seen so far
        if(accuracy > location.getAccuracy()){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        }

        // attemptCount starts at 0 and rises by one on each update that does not save, so this
        // branch runs on the sixth update, when it has reached 5, and then resets it.
        if(googleApiClient != null && attemptCount == 5){
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this );
            saveLocation();
            attemptCount = 0;
        }
        else {
            attemptCount += 1;
        }
    }

    /**
     * Permission is checked before GPS, so a missing permission is reported even when GPS is off.
     * A false result means the matching alert was opened and the service was stopped.
     */
    public boolean checkLocationEnabled(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionAlert();
            return false;
        }
        else{
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
            else{
                showGpsAlert();
                return false;
            }
        }
    }
}
