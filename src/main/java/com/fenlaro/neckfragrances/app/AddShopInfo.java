/*
 * Collects a new shop's details from form fields and two spinners, checks them, and saves the shop
 * through AppDatabaseHelper with the beat id from the launching intent and the best location fix
 * seen so far. onCreate builds a Google API location client, and once it is connected and the
 * location settings are confirmed, startLocationUpdates asks for fused updates. onLocationChanged
 * keeps only fixes more accurate than the last one and writes them into locationText. The done
 * button reads that text to decide whether a fix has arrived, so saving waits on the location
 * flow; a successful insert also schedules a data sync job.
 */
package com.fenlaro.neckfragrances.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own fused location listener and as the client's connection callbacks, so both the
 * client and the update request call back into this instance.
 */
public class AddShopInfo extends AppCompatActivity implements
        LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private AppDatabaseHelper databaseHelper;
    EditText shopNameField, addressField, pinField,
            phoneField, gstField, landlineField;
    private TextView locationText;
    TextView doneButton;
    private LocationRequest mLocationRequest;
    /**
     * Coordinates of the accepted fix; they stay 0.0 until onLocationChanged accepts one and are
     * stored as they are when the shop is inserted.
     */
    private double latitude, longitude;
    /**
     * Accuracy radius of the accepted fix, as reported by Location; onCreate seeds it with 100000
     * so a first real fix is taken, and later fixes replace it only when smaller.
     */
    private float accuracy;
    /**
     * Text of the selected type spinner item, set by its listener; the done handler rejects the
     * placeholder "Select Type".
     */
    private String shopType;
    private Spinner typeSpinner, categorySpinner;
    /**
     * Parallel to categoryIds: the name at a spinner position belongs with the id at the same
     * position, so both lists must always be appended together.
     */
    List<String> categoryNames = new ArrayList<>();
    ArrayList<HashMap<String, String>> categoryData;
    List<String> categoryIds = new ArrayList<>();
    private String categoryName, categoryId;
    ArrayAdapter<String> categoryAdapter;
    private GoogleApiClient apiClient;
    Snackbar snackbar;
    SQLiteDatabase database;
    /**
     * Beat the shop is added to, read from the "id" extra or restored from saved state, and passed
     * on to insertShop.
     */
    String beatId;

    /**
     * Fills the category spinner from the categories in the database with a placeholder first, and
     * records the chosen name and id whenever the selection changes; entries are only appended, so
     * it expects empty lists when called.
     */
    private void populateCategories() {
        categoryData = databaseHelper.getShopCategories();

        // With data, position 0 is the "Select Category" placeholder with id -1 and category n
        // sits at position n, so two categories give three items; without data the single item
        // carries id -2.
        if (categoryData.size() > 0) {
            categoryNames.add("Select Category");
            categoryIds.add("-1");

            for (int count = 0; count < categoryData.size() ; ++count) {
                HashMap<String, String> categoryValue = categoryData.get(count);
                categoryNames.add(categoryValue.get("category_name"));
                categoryIds.add(categoryValue.get("category_id"));
            }
        }
        else {
            categoryNames.add("No Shop Category Data Found");
            categoryIds.add("-2");
        }

        // The adapter shows categoryNames, so a spinner position indexes straight into both lists.
        categoryAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, categoryNames);
        // Specify the layout to use when the list of choices appears
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(0);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions match list indexes because names and ids were added in the same
                    // order.
                    categoryId = categoryIds.get(position);
                    categoryName = categoryNames.get(position);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindViews() {
        shopNameField = (EditText) findViewById(R.id.ed_shop_name);
        landlineField = (EditText) findViewById(R.id.et_landline);
        addressField = (EditText) findViewById(R.id.ed_address);
        pinField = (EditText) findViewById(R.id.ed_pin);
        phoneField = (EditText) findViewById(R.id.ed_phone);
        gstField = (EditText) findViewById(R.id.ed_gst);
        locationText = (TextView) findViewById(R.id.location_text);
        doneButton = (TextView) findViewById(R.id.btn_done);
        typeSpinner = (Spinner) findViewById(R.id.spinner_type);
        categorySpinner = (Spinner) findViewById(R.id.spinner_shop_category);
        categoryData = new ArrayList<>();
        databaseHelper = new AppDatabaseHelper(this);
    }

    /**
     * Runs on each tap: reads every field, checks them in a fixed order and stops at the first
     * failure with an error on that field, a Snackbar or a Toast, so at most one message shows per
     * tap.
     */
    private void setupDoneButton() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database = databaseHelper.getWritableDatabase();
                // A new id is made on every tap; only the tap that passes all checks stores it.
                String shopId = UUID.randomUUID().toString();
                String shopName = shopNameField.getText().toString();
                String shopLandlineNumber = landlineField.getText().toString();
                String shopAdd = addressField.getText().toString();
                String shopPin = pinField.getText().toString();
                String shopPhone = phoneField.getText().toString();
                String shopGst = gstField.getText().toString();

                // startLocationUpdates shows these two messages while no fix is available; any
                // other text, such as coordinates written by onLocationChanged, lets saving
                // continue.
                if (!locationText.getText().equals("Finding Location...") && !locationText.getText().equals("Location permission not granted")) {
                    // location is known, continue with validation
                } else {

                    snackbar = Snackbar.make(findViewById(android.R.id.content), "Wait While Getting Location", Snackbar.LENGTH_LONG).setAction(
                            "Dismiss",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            });
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.show();
                    return;
                }

                // The name needs at least 2 characters: "A" is rejected and "AB" passes.
                if (shopName.length() < 2) {
                    shopNameField.setError("Shop Name must be 3 characters.");
                    return;
                }

                // shopType and categoryName are filled by the spinner listeners, so those must
                // have fired before this point; the error is shown on the spinner's selected item
                // view.
                if (shopType.equals("Select Type")) {
                    TextView textView = (TextView) typeSpinner.getSelectedView();
                    textView.setError("Please Select Type");
                    textView.setTextColor(Color.RED);
                    return;
                }

                if (categoryName.equals("Select Category")) {
                    TextView textView = (TextView) categorySpinner.getSelectedView();
                    textView.setError("Please Select Category");
                    textView.setTextColor(Color.RED);
                    return;
                }

                if (shopAdd.length() < 2) {
                    addressField.setError("Shop Address must be 3 characters.");
                    return;
                }
                // Any pincode of 6 or more characters passes here.
                if (shopPin.length() < 6) {
                    pinField.setError("Pincode must be 8 characters.");
                    return;
                }
                // Either number may be given alone. Mobile "98765" with an empty landline fails
                // the mobile check, while mobile "98765" with landline "0123456789" passes,
                // because each else-if applies only when the other number is empty.
                if (shopPhone.length() == 0 && shopLandlineNumber.length() == 0) {
                    Toast.makeText(AddShopInfo.this, "Enter mobile or Landline", Toast.LENGTH_SHORT).show();
                    return;
                }

                else if (shopPhone.length() < 10 && shopLandlineNumber.length() == 0) {
                    phoneField.setError("Phone must be 10-15 digits.");
                    return;
                }

                else if (shopPhone.length() == 0 && shopLandlineNumber.length() < 9){
                    landlineField.setError("LandLine number must be enter.");
                    return;
                }

                // GST is optional; only a non-empty value is checked.
                if (shopGst.length() != 0) {
                    // Needs exactly 15 characters: 2 digits, 5 letters, 4 digits, 1 letter, a
                    // letter or a digit 1-9, a capital Z, then one letter or digit, as in
                    // "27ABCDE1234F1Z5".
                    if (!shopGst.matches("[0-9]{2}[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[Z]{1}[0-9a-zA-Z]{1}")) {
                        gstField.setError("Enter Valid GST Number.");
                        return;
                    }
                }

                // A successful insert schedules a sync job and returns RESULT_FIRST_USER to the
                // caller; a failed insert returns RESULT_OK, so the caller can tell the two apart.
                if(databaseHelper.insertShop(database, shopId, shopName, shopAdd, shopPin, shopPhone, shopLandlineNumber, shopGst, null, null, beatId, latitude, longitude, shopType, categoryId, 0)){
                    JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                    setResult(Activity.RESULT_FIRST_USER);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                // The screen closes after any insert attempt, whether or not it succeeded.
                finish();
            }
        });
    }

    /**
     * Loads the type choices from the arr_type resource array and keeps the chosen item's text in
     * shopType for the done handler.
     */
    private void setupTypeSpinner() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.arr_type, R.layout.spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        typeSpinner.setAdapter(adapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    shopType = parent.getItemAtPosition(position).toString();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps only improving fixes: from the seed 100000, a 25 m fix is accepted, a later 40 m
        // fix is ignored and a 12 m fix replaces it.
        if(accuracy > location.getAccuracy()) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            locationText.setText(
                    "Lat: " + latitude + " " +
                            "Long: " + longitude + " " +
                            "Accuracy: " + accuracy
            );
        }
    }

    /**
     * Location updates start once the client is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates can also start from the settings check in onCreate; startLocationUpdates
        // requests them only while the client is connected.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Requests fused updates with this activity as listener when either location permission is
     * held and the client is connected; when not connected it shows the waiting text and connects,
     * and onConnected then calls back here.
     */
    protected void startLocationUpdates() {
        Log.d("Location", "Starting Location Updates");

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This text keeps the done button blocked, since the done handler treats it as no
            // location yet.
            locationText.setText("Location permission not granted");
            return;
        }

        if (apiClient.isConnected()) {
            try{
                // Exceptions from the request are printed and ignored, so locationText keeps its
                // last value.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
            } catch(Exception e) {
                e.printStackTrace();
            }

        } else if (apiClient != null) {
            // The same text the done handler waits on, so saving stays blocked until a fix
            // replaces it.
            locationText.setText("Finding Location...");
            apiClient.connect();
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // 1000 is the request code given to startResolutionForResult in onCreate's settings
            // check: accepting the dialog starts updates, cancelling it closes the screen.
            case 1000:                  /*LOCATION SETTINGS*/
                if (resultCode == RESULT_OK)
                {
                    String result = data.getStringExtra("result");
                    startLocationUpdates();
                }
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "id" key that onCreate reads back, so the beat survives recreation.
        outState.putSerializable("id", beatId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shop_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = null;
        // A fresh start reads the beat id from the launching intent; a recreated activity reads it
        // from the saved state instead.
        if(savedInstanceState == null) {
            extras = getIntent().getExtras();
            beatId = (extras == null) ? null : extras.getString("id");
        } else {
            beatId = (String) savedInstanceState.getSerializable("id");
        }

        // AppHelper supplies the action type: -1 sends the user to AskAction, 5 and 3 close the
        // screen with RESULT_OK and a toast, and any other value carries on.
        Integer actionTaken = AppHelper.getActionType(this);

        Log.d("FirstLogin", actionTaken.toString());

        // finish() only schedules the close, so onCreate keeps running the setup below in these
        // cases as well.
        switch(actionTaken){
            case -1:
                Log.d("FirstLogin", "FirstLogin true");
                startActivity(new Intent(AddShopInfo.this, AskAction.class));
                finish();
                break;

            case 5:
                Toast.makeText(this, "You are Absent Today.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case 3:
                Toast.makeText(this, "You are on Other Work Today.", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }

        accuracy = 100000.0f;
        setTitle("Add Shop");

        // bindViews must run first, because the other setup methods use the views and
        // databaseHelper it assigns.
        bindViews();
        setupDoneButton();
        setupTypeSpinner();
        populateCategories();

        // Build the location client only once
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();

            // Connect the client.
            apiClient.connect();
            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();

            // High accuracy, one update every 30 s and none faster than every 5 s; the same
            // request object is used for the settings check and for startLocationUpdates.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30000L); // 30 seconds interval
            mLocationRequest.setFastestInterval(5 * 1000);


            LocationSettingsRequest.Builder builderLocation = new LocationSettingsRequest.Builder();

            builderLocation.addLocationRequest(mLocationRequest);
            builderLocation.setAlwaysShow(true);

            // Check whether location settings are satisfied
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builderLocation.build());
            // Depending on the status, the callback starts updates, or shows the system dialog
            // whose answer comes back in onActivityResult with code 1000.
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();

                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            startLocationUpdates();
                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. Show the user a dialog to
                            // upgrade location settings
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(AddShopInfo.this, 1000);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;

                        // Nothing is done here; updates can still start from onConnected.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            /*Location settings are not satisfied.*/
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        try {
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    // Stops this listener before disconnecting so no update reaches a destroyed
                    // activity; the field is then cleared, and any exception is printed without
                    // stopping super.onDestroy.
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, AddShopInfo.this);
                    apiClient.disconnect();
                }
                apiClient = null;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
