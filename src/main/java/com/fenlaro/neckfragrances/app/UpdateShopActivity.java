/*
 * Edits one stored shop record and optionally re-captures its GPS position before saving it back.
 * onCreate gets the shop id and name from the launch extras or the saved state, binds the views,
 * attaches listeners and then loads the row through AppDatabaseHelper into the fields and both
 * spinners. Tapping the location label once builds a Google API client, checks the device location
 * settings and asks the fused location provider for updates, keeping only the most accurate fix.
 * The done button checks the fields in a fixed order, writes the row with updateShop, and on
 * success schedules a data sync job, opens ShopListActivity and finishes. The location client is
 * torn down in onDestroy.
 */
package com.fenlaro.neckfragrances.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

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

import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own connection callback, connection-failure listener and location listener,
 * so the GoogleApiClient and FusedLocationApi calls made here report back into this same instance.
 */
public class UpdateShopActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    static {
        // Runs once when the class loads and turns on AppCompat vector drawables from resources
        // for the whole process, not just this screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * categoryNames and categoryIds are parallel lists: index i in each matches spinner position
     * i, and position 0 is a placeholder entry.
     */
    List<String> categoryNames = new ArrayList<String>();

    /* Declarations        */
    List<String> categoryIds = new ArrayList<String>();

    /**
     * The id and name the screen was opened with; they are saved across recreation and passed on
     * to ShopListActivity, while dbShopId is the id read back from the loaded row.
     */
    String shopId;
    String shopName;

    EditText shopNameEdit,addressEdit,pinEdit,phoneEdit,gstEdit, landlineEdit	;
    Spinner typeSpinner, categorySpinner;
    ArrayList<HashMap<String, String>> categoryRows;
    ArrayList<HashMap<String, String>> shopRows;

    // Shop properties
    String shopType,shopCategory,imagePath,beatId;
    /**
     * When this is set, its string form is stored as the shop image value instead of the loaded
     * imagePath.
     */
    Uri imageUri;
    /**
     * Start as the coordinates stored in the row and are replaced only by a location fix that
     * beats bestAccuracy.
     */
    private double latitude, longitude;
    private AppDatabaseHelper dbHelper;
    SQLiteDatabase database;

    private TextView locationText;
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Accuracy of the best fix so far, where smaller is better; onCreate sets it to 100000 so
     * almost any first fix is accepted.
     */
    private float bestAccuracy;
    /**
     * The selected values are written by the spinner listeners and read by the done handler when
     * it validates and saves.
     */
    private String dbShopId,selectedType,selectedCategoryName,selectedCategoryId;
    ArrayAdapter<String> categoryAdapter;
    TextView doneButton;
    private Boolean isEdited=false;
    /**
     * Fills the parallel lists from getShopCategories and works out which position matches the
     * stored id. Example: rows with ids "5" and "7" and category "7" give names [Select Category,
     * n5, n7], ids [-1, 5, 7] and selectIndex 2. With no rows the only entry is the "No Shop
     * Category Data Found" message with id -2. The lists are appended to, not cleared, and
     * loadShopDetails calls this once per loaded row.
     */
    private void setupCategorySpinner(final String category) {
        categoryRows = dbHelper.getShopCategories();
        int selectIndex=0;
        //Spinner Drop down elements
        if(categoryRows.size()>0) {
            categoryNames.add("Select Category");
            categoryIds.add("-1");

            for (int i = 0; i < categoryRows.size(); i++) {
                HashMap<String, String> map = categoryRows.get(i);
                // category must be non-null here, or equals throws a NullPointerException.
                if(category.equals(map.get("category_id")))
                    selectIndex= i +1;
                categoryNames.add(map.get("category_name"));
                categoryIds.add(map.get("category_id"));
            }
        } else {
            categoryNames.add("No Shop Category Data Found");
            categoryIds.add("-2");
        }

        // Creating adapter for spinner
        categoryAdapter = new ArrayAdapter<String>(UpdateShopActivity.this, R.layout.spinner_item, categoryNames);

        // Drop down layout style
        categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // attaching data adapter to spinner
        categorySpinner.setAdapter(categoryAdapter);

        // Integer.parseInt throws NumberFormatException unless the stored category is a decimal
        // integer string; the selection it makes is replaced by the next call.
        categorySpinner.setSelection(Integer.parseInt(category));
        // Selects the matching category, or position 0, the placeholder, when no id matched.
        categorySpinner.setSelection(selectIndex);

        // Keeps selectedCategoryId and selectedCategoryName in step with the spinner position; the
        // catch covers a position beyond the end of the lists.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    selectedCategoryId=categoryIds.get(position);
                    selectedCategoryName=categoryNames.get(position);
                }
                catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stored type codes "A" to "D" map to positions 1 to 4 of R.array.arr_type, and any other
     * value selects position 0. type must be non-null because equals is called on it.
     */
    private void setupTypeSpinner(String type) {

        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                R.array.arr_type, R.layout.spinner_item);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        //Select Spinner Item On Edit Mode
        if(type.equals("A"))
            typeSpinner.setSelection(1);
        else if(type.equals("B"))
            typeSpinner.setSelection(2);
        else if(type.equals("C"))
            typeSpinner.setSelection(3);
        else if(type.equals("D"))
            typeSpinner.setSelection(4);
        else
            typeSpinner.setSelection(0);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Stores the displayed text of the item, not the letter code, and that text is
                    // what the done handler compares and passes to updateShop.
                    selectedType = parent.getItemAtPosition(position).toString();
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Must run before setClickListeners and loadShopDetails, which use these views and dbHelper.
     */
    private void bindViews(){
        shopNameEdit=(EditText)findViewById(R.id.ed_shop_name);
        landlineEdit=(EditText)findViewById(R.id.et_landline);

        addressEdit=(EditText)findViewById(R.id.ed_address);
        pinEdit=(EditText)findViewById(R.id.ed_pin);
        phoneEdit=(EditText)findViewById(R.id.ed_phone);
        gstEdit=(EditText)findViewById(R.id.ed_gst);
        locationText=(TextView)findViewById(R.id.location_text);
        doneButton=(TextView) findViewById(R.id.btn_done);

        typeSpinner=(Spinner)findViewById(R.id.spinner_type);
        categorySpinner=(Spinner)findViewById(R.id.spinner_shop_category);

        categoryRows = new ArrayList<HashMap<String, String>>();
        shopRows = new ArrayList<HashMap<String, String>>();
        dbHelper=new AppDatabaseHelper(UpdateShopActivity.this);
        // The done handler compares this label's text with fixed strings to decide whether a
        // location search is still running.
        locationText.setText("Click Here To Update Location");
    }

    private void setClickListeners() {
        // One-shot listener: after starting the search it removes itself, so later taps do
        // nothing; startLocationSearch also returns at once if a client already exists.
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationSearch();
                locationText.setOnClickListener(null);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String shopName=shopNameEdit.getText().toString();
                String address=addressEdit.getText().toString();
                String pin=pinEdit.getText().toString();
                String phone=phoneEdit.getText().toString();
                String landline=landlineEdit.getText().toString();
                String gst=gstEdit.getText().toString();

                // The checks run in order and only the first failure is shown. Saving is refused
                // while the label reads "Finding Location..." or the permission message; any other
                // text, including the initial prompt, lets the save go ahead with the current
                // latitude and longitude.
                if(locationText.getText().equals("Finding Location...") || locationText.getText().equals("Location permission not granted")){
                    Toast.makeText(UpdateShopActivity.this, "Wait While Getting Location", Toast.LENGTH_SHORT).show();
                } else if(shopName.length()<2){
                    shopNameEdit.setError("Shop Name must be 3 characters.");
                } else if(selectedType.equals("Select Type")){
                    // The error is shown on the spinner's selected view, which works only while
                    // the spinner_item layout's root is a TextView.
                    TextView errorText = (TextView)typeSpinner.getSelectedView();
                    errorText.setError("Please Select Type");
                    errorText.setTextColor(Color.RED);
                } else if(selectedCategoryName.equals("Select Category")){
                    TextView errorText = (TextView)categorySpinner.getSelectedView();
                    errorText.setError("Please Select Category");
                    errorText.setTextColor(Color.RED);
                }  else if(address.length()<2){

                    addressEdit.setError("Shop Address must be 3 characters.");
                }else if(pin.length()<6){
                    pinEdit.setError("Pincode must be 8 characters.");
                }  else if(phone.length()==0 && landline.length()==0){
                    Toast.makeText(UpdateShopActivity.this, "Enter mobile or Landline", Toast.LENGTH_SHORT).show();
                } else if(phone.length()<10  && landline.length()==0){
                    phoneEdit.setError("Phone must be 10-15 digits.");
                }else if(phone.length()==0  && landline.length()<9){
                    landlineEdit.setError("LandLine number must be enter.");
                } else if(gst.length()!=0 && !gst.matches("[0-9]{2}[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}[1-9A-Za-z]{1}[Z]{1}[0-9a-zA-Z]{1}")) {
                    gstEdit.setError("Enter Valid GST Number.");
                } else {
                    boolean updateSuccess=false;

                    //update database entry
                    String uriStr = String.valueOf(imageUri);

                    // String.valueOf turns a null imageUri into "null", so with no new image the
                    // loaded imagePath is written back unchanged.
                    if (uriStr.equals("") || uriStr.equals("null")){
                        // database and dbShopId are set only by loadShopDetails, so a save relies
                        // on the shop row having been loaded.
                        updateSuccess=dbHelper.updateShop(database,dbShopId, shopName+"", address+"", pin+"", phone+"", landline+"",
                                gst+"", imagePath, beatId, latitude, longitude,
                                selectedType,selectedCategoryId,0);

                        // Only a successful update schedules a sync and opens the shop list.
                        // Failure reports RESULT_CANCELED and keeps the screen open with the edits.
                        if(updateSuccess) {
                            JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                            Intent intent=new Intent(UpdateShopActivity.this,ShopListActivity.class);
                            intent.putExtra("shop_id",shopId);
                            intent.putExtra("shop_name",UpdateShopActivity.this.shopName);
                            startActivity(intent);
                            // The result is set after starting ShopListActivity, and the caller
                            // receives it when finish runs below.
                            setResult(RESULT_OK, intent);
                        } else {

                            // The caller's own intent is returned with RESULT_CANCELED, but the
                            // early return keeps this screen open so the user can retry.
                            Intent intent=getIntent();
                            intent.putExtra("shop_id",shopId);
                            intent.putExtra("shop_name",UpdateShopActivity.this.shopName);
                            setResult(RESULT_CANCELED, intent);
                            Toast.makeText(UpdateShopActivity.this, "Shop not updated", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else {

                        updateSuccess=dbHelper.updateShop(database,dbShopId, shopName+"", address+"", pin+"", phone+"", landline+"",
                                gst+"", String.valueOf(imageUri), beatId, latitude, longitude,
                                selectedType,selectedCategoryId,0);

                        if(updateSuccess)  {
                            JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                            Intent intent=new Intent(UpdateShopActivity.this,ShopListActivity.class);
                            intent.putExtra("shop_id",shopId);
                            intent.putExtra("shop_name",UpdateShopActivity.this.shopName);
                            startActivity(intent);
                            setResult(RESULT_OK, intent);
                        } else{

                            Intent intent=getIntent();
                            intent.putExtra("shop_id",shopId);
                            intent.putExtra("shop_name",UpdateShopActivity.this.shopName);
                            setResult(RESULT_CANCELED, intent);
                            Toast.makeText(UpdateShopActivity.this, "Shop not updated", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                    // Runs after a successful update; a failed one returned above.
                    finish();
                }
                }
        });
    }


    /**
     * Loads the row for shopId into the fields, stores the non-editable values for the save, and
     * builds both spinners from the stored type and category. Double.parseDouble throws if the
     * stored latitude or longitude is null or not numeric. With no rows, the fields stay empty and
     * database and dbShopId stay null.
     */
    private void loadShopDetails(){

        shopRows= dbHelper.getShopById(shopId);

        if(shopRows.size()>0) {
            for (int i = 0; i < shopRows.size(); i++) {

                HashMap<String, String> map = shopRows.get(i);
                // This readable handle is kept in the field and later passed to updateShop when
                // the user saves.
                database = dbHelper.getReadableDatabase();

                addressEdit.setText(map.get("shop_address"));
                dbShopId=map.get("shop_id");
                shopNameEdit.setText(map.get("shop_name"));
                phoneEdit.setText(map.get("shop_phone"));
                landlineEdit.setText(map.get("shop_landline"));
                pinEdit.setText(map.get("shop_pincode"));
                gstEdit.setText(map.get("shop_gst"));
                shopType=map.get("shop_type");
                shopCategory=map.get("shop_category");
                imagePath=map.get("shop_image_path");
                beatId=map.get("shop_bit_id");


                latitude= Double.parseDouble(map.get("shop_lat"));
                longitude= Double.parseDouble(map.get("shop_long"));

                setupTypeSpinner(shopType);
                setupCategorySpinner(shopCategory);

                String shopCategorySql= "SELECT * FROM shop_category WHERE category_id = ? ";

                // Looks up the category by id to set selectedCategoryName directly, so it has a
                // value before any spinner callback runs.
                Cursor cursor = database.rawQuery(shopCategorySql, new String[]{map.get("shop_category")});


                // the last matching row gives the category name
                if (cursor.moveToFirst()) {
                    do {
                        // Column index 1 is read as the name, so this depends on the column order
                        // of shop_category.
                        selectedCategoryName=cursor.getString(1);
                    } while (cursor.moveToNext());
                }
                cursor.close();


            }
        }

    }



    /**
     * Saves only the id and name, which are enough for onCreate to load the row again after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("shop_id", shopId);
        outState.putSerializable("shop_name", shopName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_shop);

        // On first launch the id and name come from the intent extras. After recreation they are
        // read from the saved state under the same keys, which onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                shopId= null;
                shopName=null;
            } else {
                shopId= extras.getString("shop_id");
                shopName=extras.getString("shop_name");
            }
        } else {
            shopId= (String) savedInstanceState.getSerializable("shop_id");
            shopName= (String) savedInstanceState.getSerializable("shop_name");
        }

        // Resets the best accuracy so the first fix of a new search is accepted.
        bestAccuracy= 100000f;

        // String concatenation turns a missing name into "Edit null".
        setTitle("Edit "+shopName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();
        setClickListeners();
        // Must come after bindViews, because it writes into the bound views and builds the
        // spinners.
        loadShopDetails();
    }


    /**
     * The toolbar up arrow behaves like the back button, and every menu item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }


    /**
     * Does nothing if a client already exists. Otherwise it starts an asynchronous connect, builds
     * a high-accuracy request with a 30 s interval and a 5 s fastest interval, and asks Play
     * services whether the settings allow it, with setAlwaysShow(true) so the resolution dialog is
     * shown. Both the settings callback and onConnected can lead to startLocationUpdates.
     */
    private void startLocationSearch() {

        if (mLocationClient == null) {
            longitude = 0;
            longitude = 0;
            // This label text blocks saving until a fix replaces it.
            locationText.setText("Finding Location...");

            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this);
            mLocationClient = apiClientBuilder.build();
            mLocationClient.connect();

            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30 * 1000);
            mLocationRequest.setFastestInterval(5 * 1000);

            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            settingsBuilder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(mLocationClient, settingsBuilder.build());

            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {


                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {

                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can
                            // initialize location requests here.
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(UpdateShopActivity.this, 1000);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            break; }
                }
            });

        }
    }

    /**
     * Accepts only fixes more accurate than the best so far. Example: a 40 m fix is accepted
     * because 40 < 100000, a later 65 m fix is ignored, and a 12 m fix replaces it; each accepted
     * fix rewrites the label, which also unblocks saving.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(bestAccuracy > location.getAccuracy()) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            bestAccuracy = location.getAccuracy();

            locationText.setText("Lat: " + latitude + " Long: " + longitude + " Accuracy: " + bestAccuracy);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {


    }
    /**
     * If neither fine nor coarse location permission is granted, the label shows a message that
     * also blocks saving. Otherwise it requests updates when the client is connected, or
     * reconnects so that onConnected calls this method again.
     */
    protected void startLocationUpdates() {
        Log.d("Location", "Starting Location Updates");
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationText.setText("Location permission not granted");
        } else {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            }
            else if(mLocationClient!=null) {
                locationText.setText("Finding Location...");
                mLocationClient.connect();
            }
        }
    }



    /**
     * Stops updates and disconnects before the client reference is dropped, so no location
     * callbacks reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(mLocationClient!=null)  {
            if(mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient,UpdateShopActivity.this);
                mLocationClient.disconnect();
            }
            mLocationClient=null;
        }
        super.onDestroy();
    }

    /**
     * Handles the settings dialog opened with code 1000: accepting it starts location updates,
     * while cancelling it finishes the whole screen without saving the edits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String result=data.getStringExtra("result");
                    startLocationUpdates();
                    break;
                case Activity.RESULT_CANCELED:
                    finish();
                    break;
            }
        }
    }

}
