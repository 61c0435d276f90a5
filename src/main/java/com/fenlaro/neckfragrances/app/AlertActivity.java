/*
 * Prepares the device for background location sync according to the "diaType" extra: "gps" checks
 * the location settings and may show the system dialog to turn them on, while "permission" asks
 * for fine location permission. Each path starts SyncLocationService and closes once its need is
 * met, either at once, after the settings dialog in onActivityResult, or after the prompt in
 * onRequestPermissionsResult. diaType is kept across recreation through the saved instance state,
 * so the chosen flow runs again after a restart.
 */
package com.fenlaro.neckfragrances.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fenlaro.neckfragrances.appUtils.PermissionUtils;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;

public class AlertActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Built only by checkLocationSettings, so it stays null on the permission path; onDestroy
     * checks for that.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Selects the flow in onCreate; a missing value or any value other than "gps" or "permission"
     * leaves the activity open doing nothing.
     */
    private String diaType;

    /**
     * Builds and connects the client once, then asks the settings API whether a high-accuracy
     * request with a 30 s interval and a 5 s fastest interval can be met.
     */
    private void checkLocationSettings()
    {
        if(apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();

            // Connect the client.
            apiClient.connect();
            // Create the LocationRequest object
            locationRequest = LocationRequest.create();

            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5 * 1000);

            LocationSettingsRequest.Builder builderLocation = new LocationSettingsRequest.Builder();
            builderLocation.addLocationRequest(locationRequest);
            builderLocation.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builderLocation.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();

                    // SUCCESS starts the service and closes; RESOLUTION_REQUIRED shows the dialog
                    // with code 1000 and leaves the answer to onActivityResult;
                    // SETTINGS_CHANGE_UNAVAILABLE closes without starting the service.
                    switch (status.getStatusCode())
                    {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Intent i = new Intent(getApplicationContext(),SyncLocationService.class);
                            getApplicationContext().startService(i);
                            finish();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. Show the user a dialog to
                            // upgrade location settings
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(AlertActivity.this, 1000);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            /*Location settings are not satisfied.*/
                            finish();
                            break;
                    }
                }
            });
        }
    }

    /**
     * The flows are driven by the settings callback and the activity results, not by connection
     * events, so these callbacks are empty.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back after recreation.
        outState.putSerializable("diaType", diaType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = null;
        // On first launch diaType comes from the intent; on recreation it comes from the saved
        // state instead.
        if(savedInstanceState == null) {
            extras = getIntent().getExtras();
            diaType = (extras == null) ? null : extras.getString("diaType");
        } else {
            diaType = (String) savedInstanceState.getSerializable("diaType");
        }

        if(diaType != null) {
            if (diaType.equals("gps")) {
                checkLocationSettings();
            } else if (diaType.equals("permission")) {
                final String[] PERMISSIONS_LOCATION = {
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                };
                // With the permission already held, no prompt appears and the service starts at
                // once; otherwise the answer arrives in onRequestPermissionsResult with request
                // code 1.
                if (!PermissionUtils.hasPermissions(this, PERMISSIONS_LOCATION)) {
                    ActivityCompat.requestPermissions(
                            this, PERMISSIONS_LOCATION,
                            1
                    );
                } else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), SyncLocationService.class));
                    finish();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first result is read, which is the single permission requested in onCreate; an
        // empty result or a denial starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted
            Intent i = new Intent(getApplicationContext(),SyncLocationService.class);
            getApplicationContext().startService(i);
            AlertActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (apiClient != null) {
            // The client exists only if the gps path built it.
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode)
        {
            // Code 1000 answers the settings dialog from checkLocationSettings: OK starts the
            // service and closes, CANCELED closes without it.
            case 1000:                  /*LOCATION SETTINGS*/
                if (resultCode == RESULT_OK)
                {
                    String result = data.getStringExtra("result");
                    Intent i = new Intent(getApplicationContext(),SyncLocationService.class);
                    getApplicationContext().startService(i);
                    finish();
                }
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("AlertResult", "ResultCode: " + resultCode + " RequestCode: " + requestCode);
        // This path is separate from the 1000 case and also starts the service.
        if(resultCode == RESULT_FIRST_USER && requestCode == 1) {
            // Request code 1 is the code the permission prompt in onCreate uses.
            Intent i = new Intent(getApplicationContext(),SyncLocationService.class);
            getApplicationContext().startService(i);
            finish();
        }

    }
}
