/*
 * Collects one expense (a type from a spinner filled from the local database, a detail text, an
 * amount, a bill photo and the device location) and submits it. onCreate builds a GoogleApiClient,
 * checks location settings and starts fused location updates. onLocationChanged keeps only the
 * most accurate fix so far. The photo path arrives through onActivityResult once Dexter reports
 * that the permissions are granted. On submit, validateInput copies the form into fields. The
 * expense is then uploaded as JSON with the image; if there is no network, the upload fails or the
 * server flags an error, it is saved locally and a sync job is scheduled.
 */
package com.fenlaro.neckfragrances.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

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
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ImageCompressor;
import com.fenlaro.neckfragrances.model.NameValue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddExpenseActivity extends AppCompatActivity
        implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * These views are assigned by AddExpenseActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate. They are not private so that the binder can set them, and they are null until
     * then.
     */
    LinearLayout mProgressbar;

    EditText etExpDetail;
    EditText etAmount;
    ImageView ivBill;
    Spinner spExpType;
    Button btnSubmit;
    TextView mLocationTextView;
    ImageView ivSetImage;


    /**
     * The two lists are parallel and indexed by spinner position: the label at position i is shown
     * and the id at position i is the one selected. Position 0 is always a placeholder entry.
     */
    private ArrayList<String> expenseTypeLabels = new ArrayList<>();
    private ArrayList<String> expenseTypeIds = new ArrayList<>();
    private ArrayList<NameValue> expenseTypes = new ArrayList();
    private ArrayAdapter<String> expenseTypeAdapter;

    /**
     * Written only by the spinner listener. "-1" means the placeholder is selected and "-2" means
     * the database had no types; validateInput rejects both.
     */
    private String selectedExpenseTypeId;
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;
    /**
     * Best fix so far, used in the JSON payload and the local insert. Both stay 0.0 until the
     * first accepted fix.
     */
    private double longitude, latitude;

    /**
     * Radius in metres of the current best fix. onCreate sets it to 100000 so that any real fix is
     * smaller and gets accepted.
     */
    private float accuracy;
    private String expenseDetail, empId;
    private GoogleApiClient googleApiClient;
    private Snackbar snackbar;
    private LocationRequest locationRequest;
    /**
     * Both are filled only by a successful validateInput or onActivityResult, and the submit
     * handlers read them afterwards.
     */
    private String expenseAmount, billImagePath;
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Output file for the camera, later replaced by its compressed copy. It is saved in
     * onSaveInstanceState so that it survives a recreation while the camera app is in front.
     */
    File imageFile;
    ImageCompressor imageCompressor;

    /**
     * Result arrives in onActivityResult under request code 2 as a content URI, which
     * getPathFromUri turns into a file path.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 2);
    }

    /**
     * File.createTempFile adds its own unique part between the prefix and ".jpg", so two photos
     * taken in the same second still get different files. The prefix is "JPEG_" plus a 14-digit
     * timestamp.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Proceeds only when some app can handle ACTION_IMAGE_CAPTURE and the target file could be
     * created; otherwise the tap does nothing visible.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider registered by the app, or
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.fenlaro.neckfragrances.provider",
                        photoFile);
                // Stored before launching because, with EXTRA_OUTPUT set, the camera writes into
                // the file and onActivityResult (code 1) finds the photo only through this field.
                imageFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Rebuilds the spinner from the database. With two types A and B the labels are ["Select
     * Expense Type", A, B] and the ids ["-1", idA, idB]; with none the lists are ["No Expense Type
     * Data Found"] and ["-2"].
     */
    private void setupExpenseTypeSpinner() {
        expenseTypes.clear();
        expenseTypeLabels.clear();
        expenseTypeIds.clear();

        // NameValue's key is the shown label and its value is the id sent to the server.
        expenseTypes = new ArrayList<NameValue>(dbHelper.getExpenseTypes());
        if (expenseTypes.size() > 0) {
            expenseTypeLabels.add("Select Expense Type");
            expenseTypeIds.add("-1");
            for (int i = 0; i < expenseTypes.size(); i++) {
                expenseTypeIds.add(expenseTypes.get(i).getValue());
                expenseTypeLabels.add(expenseTypes.get(i).getKey());
            }
        } else {
            expenseTypeLabels.add("No Expense Type Data Found");
            expenseTypeIds.add("-2");
        }
        expenseTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, expenseTypeLabels);
        spExpType.setAdapter(expenseTypeAdapter);
        spExpType.setSelection(0);
        spExpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking position 2 in the example above sets idB, since ids were added in the
                // same order as labels.
                selectedExpenseTypeId = expenseTypeIds.get(i);
                Log.d("mExpenseID", "mExpenseID : " + selectedExpenseTypeId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Resolves a content URI to a filesystem path by reading the DATA column of its first row. The
     * cursor is closed in finally, whether the lookup succeeds or throws.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps a fix only if its radius is smaller than the best so far. From the starting
        // 100000, a fix of 25 m is taken and a later one of 40 m is ignored.
        if (accuracy > location.getAccuracy()) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            // Replacing the text also removes "Finding Location...", which validateInput treats as
            // "no location yet".
            mLocationTextView.setText(
                    "Lat: " + latitude + " " +
                            "Long: " + longitude + " " +
                            "Accuracy: " + accuracy);
        }
    }

    /**
     * Not cancelable, so the only way out is the button, which closes the activity.
     */
    public void showMessageAndFinish(String msg) {
        new AlertDialog.Builder(AddExpenseActivity.this)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AddExpenseActivity.this.finish();
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * Asks for storage and camera together. The camera or gallery opens only if all three are
     * granted; any denial leaves the screen unchanged. The rationale callback continues the
     * request at once, without explaining anything to the user.
     */
    public void requestMediaPermissions(boolean isCamera) {
        Dexter.withActivity(AddExpenseActivity.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (isCamera) {
                                openCamera();
                            } else {
                                openGallery();
                            }
                        }
                        report.isAnyPermissionPermanentlyDenied();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();

                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(getApplicationContext(), "Some Error! ", Toast.LENGTH_SHORT).show();
            }
        })
                .onSameThread()
                .check();
    }

    /**
     * Makes the toolbar up arrow act like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Has three outcomes. Without fine or coarse permission it only shows a message. When
     * connected it requests updates delivered to onLocationChanged. Otherwise it shows "Finding
     * Location..." and connects, and onConnected then calls back here. Callers are onConnected,
     * the settings-check SUCCESS case and the settings-dialog result (code 1000).
     */
    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        Log.d("Location", "Starting Location Updates");
        // Either permission is enough; the message is shown only when both are missing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mLocationTextView.setText("Location permission not granted");
        } else {
            if (googleApiClient.isConnected()) {

                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (googleApiClient != null) {
                    mLocationTextView.setText("Finding Location...");
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure: type, detail, amount, location
     * status, bill image. As a side effect it stores the trimmed detail and amount that the submit
     * handlers send.
     */
    public boolean validateInput() {
        expenseDetail = etExpDetail.getText().toString().trim();
        expenseAmount = etAmount.getText().toString().trim();
        // Rejects the placeholder "-1", the empty-list marker "-2" and an id of "0".
        if (selectedExpenseTypeId.equals("-1") || selectedExpenseTypeId.equals("-2") || selectedExpenseTypeId.equals("0")) {
            Toast.makeText(this, "Select Expense Type", Toast.LENGTH_SHORT).show();
            return false;
        } else if (expenseDetail.equals("")) {
            etExpDetail.setError("Please Enter Detail");
            return false;
        } else if (!expenseAmount.matches("\\d+\\.?\\d*|\\.\\d+")) {
            etAmount.setError("Please Enter amount");
            return false;
        } else if (mLocationTextView.getText().equals("Finding Location...") ||
                mLocationTextView.getText().equals("Location permission not granted")) {
            snackbar = Snackbar
                    .make(findViewById(android.R.id.content), "Wait While Getting Location", Snackbar.LENGTH_LONG);
            snackbar.setAction("Dismiss", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            snackbar.show();
            return false;
        } else
            if (TextUtils.isEmpty(billImagePath) || billImagePath == null) {
                Toast.makeText(this, "Select bill image", Toast.LENGTH_SHORT).show();
                return false;
            }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is camera, 2 is gallery, and 1000 is the location settings dialog, after
        // which location updates start.
        if (resultCode == RESULT_OK) {
            // Compresses the camera photo and previews it with Glide, using the logo as a
            // placeholder. If compression throws, imageFile keeps the uncompressed photo and that
            // path is recorded.
            if (requestCode == 1) {
                try {
                    imageFile = imageCompressor.compressImage(imageFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                com.bumptech.glide.Glide.with(this)
                        .load(imageFile)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .placeholder(R.drawable.logo))
                        .into(ivSetImage);
                billImagePath = imageFile.getAbsolutePath();
            } else if (requestCode == 2) {
                // For the gallery, the picked URI is resolved to a path before compressing. If
                // compression throws, imageFile is left as it was before this result.
                Uri uri = data.getData();
                try {
                    imageFile = imageCompressor.compressImage(new File(getPathFromUri(uri)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                com.bumptech.glide.Glide.with(this)
                        .load(imageFile)
                        .apply(new com.bumptech.glide.request.RequestOptions()
                                .placeholder(R.drawable.logo))
                        .into(ivSetImage);
                billImagePath = imageFile.getAbsolutePath();
            } else if (requestCode == 1000) {
                // The user accepted the location settings change, so updates can start now.
                startLocationUpdates();
            }
            // other results (e.g. the location settings dialog) may arrive before any image was chosen
            if (imageFile != null) {
                Log.d("pathh camera", imageFile.getAbsolutePath());
            }
        }
    }

    /**
     * Runs after each successful connect, including the one started from startLocationUpdates, and
     * requests updates now that the client is connected.
     */
    @Override
    public void onConnected(@androidx.annotation.Nullable Bundle bundle) {
        startLocationUpdates();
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
        // File is Serializable, so the pending camera target fits in the Bundle; onCreate reads it
        // back under the same key.
        outState.putSerializable("image_file", imageFile);
    }

    /**
     * The order matters: the layout must be inflated before ButterKnife.bind, and the views must
     * be bound before the spinner or listeners touch them. The accuracy sentinel is set before
     * location updates can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        imageCompressor = new ImageCompressor(this);
        ButterKnife.bind(this);
        // The camera writes to imageFile, which has to outlive a recreation while it is open.
        if (savedInstanceState != null) {
            imageFile = (File) savedInstanceState.getSerializable("image_file");
        }
        empId = AppHelper.getId(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new AppDatabaseHelper(this);
        // Large starting radius so that the first real fix always passes the comparison in
        // onLocationChanged.
        accuracy = 100000f;
        if (googleApiClient == null) {


            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();

            // Connecting triggers onConnected, which starts updates if permission is granted.
            googleApiClient.connect();
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for an update about every 30 s, accepting them as often as every 5 s.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
            settingsBuilder.addLocationRequest(locationRequest);
            settingsBuilder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsBuilder.build());
            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    // SUCCESS starts updates. RESOLUTION_REQUIRED shows the system dialog, whose
                    // answer returns to onActivityResult with code 1000.
                    // SETTINGS_CHANGE_UNAVAILABLE does nothing, so the location text keeps its
                    // last message.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(AddExpenseActivity.this, 1000);
                            } catch (IntentSender.SendIntentException e) {
                                //Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            break;
                    }
                }
            });
        }
        setupExpenseTypeSpinner();
        ivBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bill image tap always takes the camera route after the permission check.
                requestMediaPermissions(true);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh UUID on each press, used both as expense_code in the upload and as the
                // local row's code, so each submission is one record.
                final String expenseCode = UUID.randomUUID().toString();
                database = dbHelper.getWritableDatabase();
                if (validateInput()) {
                    if (AppHelper.isNetworkConnected(AddExpenseActivity.this)) {
                        mProgressbar.setVisibility(View.VISIBLE);
                        // Payload shape: {"Empid": id, "expenses": [{expense_code, expense_type,
                        // date in epoch ms, expense_detail, expense_amount as text, lat, long}]}.
                        JSONObject expenseObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jObject = new JSONObject();
                        try {
                            jObject.put("expense_code", expenseCode);
                            jObject.put("expense_type", selectedExpenseTypeId);
                            jObject.put("date", System.currentTimeMillis());
                            jObject.put("expense_detail", expenseDetail);
                            jObject.put("expense_amount", expenseAmount);
                            jObject.put("lat", latitude);
                            jObject.put("long", longitude);

                            jsonArray.put(jObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            expenseObject.put("Empid", AppHelper.getId(AddExpenseActivity.this));
                            expenseObject.put("expenses", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sends the bill image file together with the JSON to the "Add_expense"
                        // request. Exactly one of the two callbacks below decides the outcome.
                        ApiRequests.uploadFile(AddExpenseActivity.this, "Add_expense", billImagePath, expenseObject, new ApiRequests.ApiCallback() {
                            @Override
                            public void onError(String error) {
                                // Hides the spinner before storing, so the progress overlay never
                                // stays up after a failure.
                                mProgressbar.setVisibility(View.GONE);
                                // On a request failure the expense is stored locally and a sync
                                // job is scheduled. RESULT_FIRST_USER means it was saved locally
                                // and RESULT_OK that the insert failed. The activity closes anyway.
                                if (dbHelper.insertExpense(
                                        database,
                                        expenseCode,
                                        "0",
                                        empId,
                                        System.currentTimeMillis(),
                                        "0",
                                        selectedExpenseTypeId,
                                        expenseDetail,
                                        Double.parseDouble(expenseAmount),
                                        billImagePath,
                                        latitude,
                                        longitude, 0
                                )) {
                                    JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                                    setResult(RESULT_FIRST_USER);
                                } else {
                                    setResult(RESULT_OK);
                                }
                                finish();
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                mProgressbar.setVisibility(View.GONE);
                                try {
                                    if (jsonObject.getBoolean("error")) {
                                        if (dbHelper.insertExpense(
                                                database,
                                                expenseCode,
                                                "0",
                                                empId,
                                                System.currentTimeMillis(),
                                                "0",
                                                selectedExpenseTypeId,
                                                expenseDetail,
                                                Double.parseDouble(expenseAmount),
                                                billImagePath,
                                                latitude,
                                                longitude, 0
                                        )) {
                                            JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                                            setResult(RESULT_FIRST_USER);
                                        } else {
                                            setResult(RESULT_OK);

                                        }
                                        finish();
                                    } else {
                                        JSONArray jsonArray = jsonObject.getJSONArray("expense_code");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            jsonArray.get(i).toString();
                                        }
                                        showMessageAndFinish("Expense added successfully.");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Offline path: the same local insert and result codes as the failure
                        // path, without contacting the server.
                        if (dbHelper.insertExpense(
                                database,
                                expenseCode,
                                "0",
                                empId,
                                System.currentTimeMillis(),
                                "0",
                                selectedExpenseTypeId,
                                expenseDetail,
                                Double.parseDouble(expenseAmount),
                                billImagePath,
                                latitude,
                                longitude, 0
                        )) {
                            JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                            setResult(RESULT_FIRST_USER);
                        } else {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops updates and disconnects only if connected, and clears the reference in every case.
        // Exceptions are caught so that super.onDestroy always runs.
        try {
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    googleApiClient.disconnect();
                }
                googleApiClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
