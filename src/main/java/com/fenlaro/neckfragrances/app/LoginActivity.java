/*
 * Signs an employee in with an employee code and PIN. A sign-in tap, or the keyboard's done
 * action, checks both fields and makes sure location is on and phone-state permission is held. It
 * then reads the device id and posts the code, PIN, device id and messaging token to the login
 * endpoint. On success the response's pin_status picks the next screen: "0" requests location and
 * storage permissions, then opens HomeActivity and marks the session logged in; "1" opens
 * ResetPasswordActivity; any other value shows the server message. Permission answers return
 * through onRequestPermissionsResult, and a separate forgot-PIN panel posts a code to the
 * forgot_pin endpoint.
 */
package com.fenlaro.neckfragrances.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText empCodeInput, passwordInput, empIdInput;
    TextView signInButton,forgotButton, doneButton;
    LinearLayout progressBar;
    RelativeLayout forgotLayout;
    ImageView dismissImage;
    /**
     * empCode and password are copied from the inputs on each submit; login sends them and its
     * success callback stores them. forgotEmpCode is used only by the forgot-PIN panel.
     */
    String empCode, password, forgotEmpCode;
    /**
     * Device id, read either by readDeviceImei or by the permission callback before login runs; it
     * is sent with the request and stored on success.
     */
    private String imei;
    /**
     * Asks Play services whether current settings satisfy a high-accuracy request (10 s interval,
     * 5 s fastest) and, when the user can fix them, shows the system dialog; no login is attempted
     * from here.
     */
    private void requestLocationSettings(Context context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        final GoogleApiClient client = builder.build();
        client.connect();

        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder settingBuilder = new LocationSettingsRequest.Builder();
        settingBuilder.addLocationRequest(locationRequest);
        settingBuilder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(client, settingBuilder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("LoginActivity", "All location settings are satisfied.");
                        break;
                    // Request code 1 passed to startResolutionForResult is the same value
                    // requestPermissionsAndProceed uses for its permission request.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("LoginActivity", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(LoginActivity.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("LoginActivity", "PendingIntent unable to execute request.");
                        }
                        break;
                    // This status is only logged; any status code not listed also falls through
                    // the switch with no action.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("LoginActivity", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }

            }
        });
    }
    /**
     * On Android M and above this returns silently unless READ_PHONE_STATE is granted, so callers
     * check the permission first. Login starts only for a non-null, non-empty id; otherwise a
     * short "try again" toast appears.
     */
    private void readDeviceImei() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        imei = AppHelper.getDeviceId(LoginActivity.this);
        Log.d("msg", "DeviceImei " + imei);
        if (imei != null && imei.length() != 0) {

            login();
        } else {
            Toast.makeText(LoginActivity.this, "try again", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Requests fine location and both storage permissions with request code 1 when any is missing.
     * When all are granted, onRequestPermissionsResult calls back in here, so HomeActivity opens
     * only once every one is held. A denial leaves the user on this screen with no message.
     */
    private void requestPermissionsAndProceed() {

        // Need to check at runtime if permissions are no longer granted.
        String[] REQUIRED_SDK_PERMISSIONS = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        if (!PermissionUtils.hasPermissions(LoginActivity.this, REQUIRED_SDK_PERMISSIONS)) {
            ActivityCompat.requestPermissions(LoginActivity.this, REQUIRED_SDK_PERMISSIONS, 1);
        } else {
            //permission already granted, continue work
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            // The flag is set as home starts, so the next onCreate skips straight to HomeActivity.
            AppHelper.setLoggedIn(LoginActivity.this, true);
            finish();
        }

    }
    /**
     * Shows the spinner and builds a body with the keys Empcode, Pin, imei and, when one is found,
     * FcmToken. A stored token is preferred; otherwise the Firebase instance token is used; with
     * neither, the FcmToken key is left out.
     */
    private void login() {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Empcode", empCode);
            jsonObject.put("Pin", password);
            jsonObject.put("imei",imei);
            if (AppHelper.getFcmToken(LoginActivity.this) != null) {
                jsonObject.put("FcmToken", AppHelper.getFcmToken(LoginActivity.this));
            } else {
                // Any exception from the instance-id call only drops the token, not the whole
                // request.
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null) {
                        jsonObject.put("FcmToken", token);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is sent even if building the body failed partway, carrying whatever keys
        // were already put.
        ApiRequests.callApi(LoginActivity.this, "login", jsonObject, new ApiRequests.ApiCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // error false means the server accepted the credentials. Code, sync status 0,
                    // employee id, PIN and device id are all saved before pin_status chooses the
                    // branch.
                    if (!response.getBoolean("error")) {
                        String json = new Gson().toJson(response);
                        Log.d("json--", json);
                        progressBar.setVisibility(View.GONE);
                        // A missing key makes getString or getInt throw JSONException; that is
                        // caught below and the spinner is still hidden afterwards.
                        String pinStatus = response.getString("pin_status");
                        Integer actionType = response.getInt("action_type");
                        AppHelper.setCode(LoginActivity.this, empCode);
                        AppHelper.setSyncStatus(LoginActivity.this, 0);
                        String employeeId = response.getString("Employee_id");
                        AppHelper.setId(LoginActivity.this, employeeId);
                        AppHelper.setEmpPass(LoginActivity.this, password);
                        AppHelper.setImei(LoginActivity.this, imei);
                        // Example: pin_status "0" leads on to the permission step and home; "1"
                        // leads to the PIN reset screen; "2" clears the logged-in flag and shows
                        // the response's msg as a toast.
                        if (pinStatus.equals("0")) {
                            AppHelper.setActionType(LoginActivity.this, actionType);
                            requestPermissionsAndProceed();
                        } else if (pinStatus.equals("1")) {
                            AppHelper.setActionType(LoginActivity.this, actionType);
                            Intent resetPin = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                            startActivity(resetPin);
                            finish();
                        } else {
                            AppHelper.setLoggedIn(LoginActivity.this, false);
                            Toast.makeText(LoginActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on every path through onSuccess, including a JSONException, so the spinner
                // never stays visible after a response.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String result) {
                Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });

    }
    /**
     * Looks up every view used by the listeners, so it must run before setupListeners and onResume
     * touch them.
     */
    private void bindViews(){
        empCodeInput = findViewById(R.id.emp_code);
        passwordInput = findViewById(R.id.password);
        empIdInput = findViewById(R.id.emp_id);
        signInButton = findViewById(R.id.btn_signin);
        doneButton = findViewById(R.id.btn_done);
        progressBar = findViewById(R.id.progress_bar);
        forgotButton = findViewById(R.id.btn_forgot);
        forgotLayout = findViewById(R.id.mForgot_layout);
        dismissImage = findViewById(R.id.img_dismiss);

        // The drawable arguments are start, top, end and bottom, so each icon sits before the text
        // and the other sides stay empty.
        empCodeInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user, 0, 0, 0);
        empIdInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user, 0, 0, 0);
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
    }
    private void setupListeners(){
        // A code stored by an earlier successful login hides the code field. onResume writes that
        // stored code into the hidden field, so the empty-code check at sign-in still passes.
        if (!AppHelper.getCode(LoginActivity.this).equals("") && !AppHelper.getCode(LoginActivity.this).equals(null) && !AppHelper.getCode(LoginActivity.this).equals("null")) {
            empCodeInput.setVisibility(View.GONE);
        }

        // Order of checks: non-empty code, non-empty password, location enabled, then
        // READ_PHONE_STATE. A missing permission is requested with code 999, and
        // onRequestPermissionsResult resumes from there.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                empCode = empCodeInput.getText().toString();
                password = passwordInput.getText().toString();
                if (empCode.length() == 0) {
                    empCodeInput.setError("Please Enter Employee Code");
                } else if (password.length() == 0) {
                    passwordInput.setError("Please Enter Password");
                } else {
                    if (AppHelper.isLocationEnabled(LoginActivity.this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                                readDeviceImei();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 999);
                            }
                        } else {
                            readDeviceImei();
                        }
                    } else {
                        // With location off, this tap only asks for it to be turned on; the user
                        // must submit again afterwards.
                        requestLocationSettings(LoginActivity.this);
                    }
                }

            }
        });
        // Repeats the sign-in checks for the keyboard's done action. Returning true consumes that
        // action; any other action returns false and gets default handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    empCode = empCodeInput.getText().toString();
                    password = passwordInput.getText().toString();

                    if (empCode.length() == 0) {
                        empCodeInput.setError("Please Enter Employee Code");
                    } else if (password.length() == 0) {
                        passwordInput.setError("Please Enter Password");
                    } else {
                        if (AppHelper.isLocationEnabled(LoginActivity.this)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                                        PackageManager.PERMISSION_GRANTED) {
                                    readDeviceImei();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 999);
                                }
                            } else {
                                readDeviceImei();
                            }
                        } else {
                            requestLocationSettings(LoginActivity.this);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Opens the forgot-PIN panel, filling in the stored code when there is one.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotLayout.setVisibility(View.VISIBLE);
                if (!AppHelper.getCode(LoginActivity.this).equals("") && !AppHelper.getCode(LoginActivity.this).equals(null) && !AppHelper.getCode(LoginActivity.this).equals("null")) {
                    empIdInput.setText(AppHelper.getCode(LoginActivity.this));
                }
            }
        });
        dismissImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotLayout.setVisibility(View.GONE);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotEmpCode = empIdInput.getText().toString();
                // A blank code shows a field error; anything else shows the spinner and posts
                // {"Empcode": code} to the forgot_pin URL.
                if (empIdInput.length() == 0) {
                    empIdInput.setError("Enter Employee Code");
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Empcode", forgotEmpCode);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    ApiRequests.postRequest(LoginActivity.this, 0, AppHelper.buildApiUrl("forgot_pin"), jsonObject, new ApiRequests.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // When error is true, only the spinner hides, and the panel stays
                                // open with no message.
                                if (response.getBoolean("error")) {
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    forgotLayout.setVisibility(View.GONE);
                                    Toast.makeText(LoginActivity.this, "Your Request Successfully Submitted", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Creates the low-importance notification channel on Android O and above, then subscribes to
     * the "vinicommon" topic on every launch. A stored login goes straight to HomeActivity and
     * closes this screen. Listeners are set up only when no login is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        FirebaseMessaging.getInstance().subscribeToTopic("vinicommon");

        if (AppHelper.isLoggedIn(LoginActivity.this)) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();

        } else {
            setupListeners();
        }
    }

    /**
     * Code 999 answers the phone-state request: if granted, the device id is read and login runs
     * at once. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imei = AppHelper.getDeviceId(LoginActivity.this);
                Log.d("mIMEINo", "DeviceImei " + imei);

                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    login();
                }
            }
        } else if (requestCode == 1 && PermissionUtils.hasPermissions(LoginActivity.this, permissions)) {
            // Runs only when every permission in the answered request is held; that method
            // rechecks and then opens home.
            requestPermissionsAndProceed();
        }

    }

    /**
     * Each time the screen resumes, the code field is overwritten with the stored code, when one
     * exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppHelper.getCode(LoginActivity.this).equals("") && !AppHelper.getCode(LoginActivity.this).equals(null) && !AppHelper.getCode(LoginActivity.this).equals("null")) {
            empCodeInput.setText(AppHelper.getCode(LoginActivity.this));
        }
    }
}
