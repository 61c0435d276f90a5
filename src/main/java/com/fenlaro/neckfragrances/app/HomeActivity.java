/*
 * Runs the home dashboard for the order, beat, expense and report screens. onCreate counts unread
 * notifications, starts the location sync service, requests permissions, binds the tiles, routes
 * the user to sync, action-choice or login screens, sets a daily broadcast alarm and may re-check
 * the login with the server. While the activity is started, a Handler runnable polls the static
 * fix in SyncLocationService every refreshDelayMs, and onStop removes it. onResume refreshes the
 * sales target and TC/PC panels, reschedules jobs and asks the server for a newer app version. The
 * options menu carries a notification badge, password-checked logout, upload ranges and help.
 */
package com.fenlaro.neckfragrances.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import com.google.firebase.iid.FirebaseInstanceId;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.PermissionUtils;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;
import com.fenlaro.neckfragrances.model.PriceInfo;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs on the
     * main looper and may touch views directly.
     */
    Handler handler = new Handler();
    /**
     * Serves as both the first delay after onStart and the repeat delay, so the first location
     * update appears one second after the activity starts.
     */
    int refreshDelayMs = 1000;
    /**
     * Copies of the last fix, taken by the polling runnable. They stay 0.0 until a fix is seen,
     * and the logout dialog treats 0.0 as no location.
     */
    private double accuracy, latitude, longitude;
    /**
     * notificationCount is loaded in onCreate before the menu exists and applied to the badge
     * later. versionCode is filled by checkAppVersion and stays 0 if the package lookup fails, so
     * any server version then counts as newer.
     */
    private int versionCode, notificationCount = 0;

    private LinearLayout orderLayout, reportLayout, progressLayout, expenseLayout, addBeatsLayout, targetLayout, tcpcLayout;
    private TextView latLongText, accuracyText, salesTargetText, tcpcText;
    private ProgressBar salesTargetProgress, tcpcProgress;
    private ImageView refreshImage;
    /**
     * Stays null until onCreateOptionsMenu binds it. setNotificationCount stores the count but
     * skips the UI update while it is null.
     */
    private TextView notificationBadge = null;
    private AppDatabaseHelper dbHelper;

    /**
     * Shared by the refresh icon: taps and the no-fix branch of the polling runnable start it, and
     * the runnable clears it once a fix appears.
     */
    Animation rotateAnimation;
    /**
     * Holds whichever polling runnable is currently posted, so onStop can cancel it.
     */
    Runnable locationRunnable;

    static {
        // Runs once when the class loads, before any layout is inflated, so vector drawables from
        // resources work even in the first inflation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        dbHelper = new AppDatabaseHelper(this);
        // Read before the options menu exists; onCreateOptionsMenu later pushes this count to the
        // badge.
        notificationCount = dbHelper.getUnreadNotificationCount();
        // When there are unread notifications, the list is opened on top of this screen. The home
        // screen still finishes its own setup underneath. This only happens when
        // AppHelper.openNotificationsOnHome is true.
        if (notificationCount > 0 && AppHelper.openNotificationsOnHome) {
            Intent intent = new Intent(this, NotificationListActivity.class);
            startActivity(intent);
        }
        Log.d("empId-----", AppHelper.getId(getApplicationContext()));
        // Started before routing because routeOnStart and the polling runnable read the service's
        // static fields. Those stay null until the service records a fix.
        Intent intent = new Intent(this, SyncLocationService.class);
        startService(intent);
        // Must come before bindViews; otherwise findViewById finds none of the dashboard views.
        setContentView(R.layout.activity_home);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The request is asynchronous; the answers arrive in onRequestPermissionsResult while the
        // rest of onCreate carries on.
        requestPermissions();
        // bindViews must precede setupListeners, which attaches click handlers to the bound views
        // and also calls updateSalesTarget.
        bindViews();
        setupListeners();

        // routeOnStart may call finish(), but onCreate still continues, so the alarm is scheduled
        // and the login check may run even when this screen is closing.
        routeOnStart();

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Daily alarm at 19:00, starting tomorrow if that time has already passed today
        Calendar todayCal = Calendar.getInstance();
        Calendar alarmtime = Calendar.getInstance();
        // Example: at 20:30 today's 19:00:00 is already past, so one day is added; at 18:00 the
        // alarm stays on today's 19:00.
        alarmtime.set(Calendar.HOUR_OF_DAY, 19);
        alarmtime.set(Calendar.MINUTE, 0);
        alarmtime.set(Calendar.SECOND, 0);
        if (todayCal.after(alarmtime)) {
            Log.d("Hey", "Added a day");
            alarmtime.add(Calendar.DATE, 1);
        }

        // The alarm repeats once a day. The PendingIntent reuses request code 100 with
        // FLAG_UPDATE_CURRENT, so each onCreate replaces the same alarm rather than adding another.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, alarmtime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // Placed after bindViews because login() shows progressLayout straight away.
        if (AppHelper.isLoginCheckRequired(HomeActivity.this)) {
            login();
        }

    }


    /**
     * Walks the services reported by ActivityManager and returns true as soon as one has the same
     * class name as serviceClass. It returns false if none match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When first time login then it will synch all data
     * else it will route to ask action page
     */
    private void routeOnStart() {
        if (AppHelper.isLoggedIn(HomeActivity.this)) {  // Check if user is logged in or not
            Integer actionType = AppHelper.getActionType(HomeActivity.this);

            Log.d("FirstLogin", actionType.toString());
            // Action types -1 and 0 always move the user off this screen. The first time (sync
            // status 0) the user goes to a full sync, and otherwise to AskAction.
            if (actionType == -1 || actionType == 0) {
                Log.d("FirstLogin", "FirstLogin true");
                Log.d("FirstLogin synch Status", String.valueOf(AppHelper.getSyncStatus(HomeActivity.this)));

                if (AppHelper.getSyncStatus(HomeActivity.this) == 0) {
                    Log.d("FirstLogin synch in", String.valueOf(AppHelper.getSyncStatus(HomeActivity.this)));
                    // The status is set to 1 before the sync starts, so a later launch in this
                    // state goes to AskAction instead of repeating the full sync.
                    AppHelper.setSyncStatus(HomeActivity.this, 1);
                    Log.d("FirstLogin synch out", String.valueOf(AppHelper.getSyncStatus(HomeActivity.this)));
                    Intent intent = new Intent(HomeActivity.this, NewSyncViewActivity.class);
                    intent.putExtra("action", "sync_all");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(HomeActivity.this, AskAction.class);
                    startActivity(intent);
                    finish();
                }

            } else {
                // Any other action type keeps the user on the home screen. Only 3 and 5 show a
                // notice; the rest show nothing.
                switch (actionType) {
                    case 3:
                        Toast.makeText(HomeActivity.this, "You are on Other Work Today.", Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        Toast.makeText(HomeActivity.this, "You are Absent Today.", Toast.LENGTH_LONG).show();
                        break;
                }

            }
        } else {
            // The polling runnable has not run yet in onCreate, so the service's last fix is read.
            if (SyncLocationService.longitude != null) {
                // The login screen opens only once a fix exists. Without one the user stays here
                // with a toast, and the next onCreate tries again.
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(HomeActivity.this, "No location found", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Show sales target and TC/PC information
     */
    private void updateSalesTarget() {
        // The stored target has the form "target-sold", read through split("-"). Example:
        // "5000-1250" gives target 5000 and sold 1250.
        String target = AppHelper.getSalesTarget(this);
        if (target != "") {
            String[] targets = target.split("-");
            int actualTarget = 0;
            int sellAmount = 0;
            int remainAmount = 0;

            if (targets[0] != "" || targets[0] != null) {
                try {
                    // Parsed as a float and rounded, so "4999.6" becomes 5000. If parsing fails
                    // the panel is hidden, but the text below is still set, with a target of 0.
                    actualTarget = Math.round(Float.parseFloat(targets[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                    targetLayout.setVisibility(View.GONE);
                }
            }
            if (targets[1] != "" || targets[1] != null) {
                try {
                    sellAmount = Math.round(Float.parseFloat(targets[1]));
                    try {
                        // Integer percent: 1250*100/5000 = 25. Selling 6000 gives 120, which the
                        // ProgressBar caps at its maximum. A target of 0 throws
                        // ArithmeticException here, so the progress and the remaining amount stay
                        // unchanged.
                        int percent = (sellAmount * 100) / actualTarget;
                        salesTargetProgress.setProgress(percent);
                        remainAmount = actualTarget - sellAmount;
                        // Clamps overselling to 0. Example: target 5000 and sold 6000 gives -1000,
                        // which becomes 0.
                        remainAmount = remainAmount <= 0 ? 0 : remainAmount;
                    } catch (ArithmeticException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            salesTargetText.setText("Target Rs. " + actualTarget + "\n Sell Rs." + sellAmount + " / Remaining Rs. " + remainAmount);
        } else {
            targetLayout.setVisibility(View.GONE);
        }
        // A separate helper instance from the dbHelper field, used only for today's call
        // statistics.
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(this);
        dbHelper.getReadableDatabase();
        // The PriceInfo fields are reused here: total is shown as TC, discount as PC and the
        // formatted amount as the ratio percent, and the integer amount drives the bar.
        PriceInfo priceInfo = dbHelper.getTodayCallStats();
        // The TC/PC panel appears only when at least one call is counted today; otherwise it is
        // hidden.
        if (priceInfo.getTotal() > 0) {
            tcpcLayout.setVisibility(View.VISIBLE);
            tcpcProgress.setProgress(priceInfo.getAmountInt());
            tcpcText.setText("TC : " + priceInfo.getTotal().intValue() + " / PC : " + priceInfo.getDiscount().intValue()
                    + " / Ratio : " + priceInfo.getFormattedAmount() + "%");
        } else {
            tcpcLayout.setVisibility(View.GONE);
        }
    }

    private void requestPermissions() {
        // Uses request code 1. The result handler does not check the code and acts on the grant
        // array alone.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Re-verifies the stored employee code, pin and IMEI with the server and sends the push token.
     * A failed check logs the user out.
     */
    private void login() {
        progressLayout.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Empcode", AppHelper.getCode(getApplicationContext()));
            jsonObject.put("Pin", AppHelper.getEmpPass(getApplicationContext()));
            jsonObject.put("imei", AppHelper.getImei(getApplicationContext()));
            // Prefers the token saved in AppHelper and falls back to FirebaseInstanceId. If
            // neither yields a token, the FcmToken field is left out of the request.
            if (AppHelper.getFcmToken(HomeActivity.this) != null) {
                jsonObject.put("FcmToken", AppHelper.getFcmToken(HomeActivity.this));
            } else {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null) {
                        jsonObject.put("FcmToken", token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callbacks run after the request completes. Both paths and the JSON failure path hide
        // the spinner shown at the start.
        ApiRequests.callApi(
                this,
                "login",
                jsonObject, new ApiRequests.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // An error response clears the logged-in flag and sends the user to
                            // LoginActivity with the server's message.
                            if (response.getBoolean("error")) {
                                progressLayout.setVisibility(View.GONE);
                                Toast.makeText(HomeActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                AppHelper.setLoggedIn(HomeActivity.this, false);
                                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back cannot return to the home screen after a rejected login.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                Log.d("json--", new Gson().toJson(response));
                            }

                            progressLayout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                        progressLayout.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * Casts the views by id from activity_home with no null checks, so every id must exist in that
     * layout.
     */
    private void bindViews() {
        progressLayout = (LinearLayout) findViewById(R.id.progress_bar);
        expenseLayout = (LinearLayout) findViewById(R.id.layout_expense);
        latLongText = (TextView) findViewById(R.id.txt_lat_long);
        accuracyText = (TextView) findViewById(R.id.txt_accuracy);
        addBeatsLayout = (LinearLayout) findViewById(R.id.layout_add_beats);
        orderLayout = (LinearLayout) findViewById(R.id.layout_order);
        reportLayout = (LinearLayout) findViewById(R.id.layout_report);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        refreshImage = (ImageView) findViewById(R.id.img_refresh);
        targetLayout = (LinearLayout) findViewById(R.id.layout_target);
        salesTargetProgress = (ProgressBar) findViewById(R.id.sales_target_progress);
        salesTargetText = (TextView) findViewById(R.id.sales_target_text);
        tcpcLayout = (LinearLayout) findViewById(R.id.layout_tcpc);
        tcpcProgress = (ProgressBar) findViewById(R.id.tcpc_progress);
        tcpcText = (TextView) findViewById(R.id.tcpcp_text);
    }

    private void setupListeners() {
        // Opens the beat list with no extra. The order tile below opens the same activity with
        // typeAction "order".
        addBeatsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BeatListActivity.class);
                startActivity(intent);
            }
        });

        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BeatListActivity.class);
                intent.putExtra("typeAction", "order");
                startActivity(intent);
            }
        });
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spin is only a visual cue. The polling runnable clears it on its next tick
                // that finds a fix.
                refreshImage.startAnimation(rotateAnimation);
                // Starts the location service only when it is not already listed as running.
                if (!isServiceRunning(SyncLocationService.class)) {
                    startService(new Intent(HomeActivity.this, SyncLocationService.class));
                }

            }
        });

        expenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, ExpenseListActivity.class));
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ShowOrderActivity.class);
                startActivity(intent);
            }
        });
        // Fills the target panels during onCreate; onResume calls updateSalesTarget again.
        updateSalesTarget();

    }


    /**
     * The context argument is used only for the toasts. Everything else uses this activity.
     */
    public void showLogoutDialog(final Context context) {
        View view = this.getLayoutInflater().inflate(R.layout.logout_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);

        final EditText passwordInput = (EditText) view.findViewById(R.id.et_password);

        Button cancel = (Button) view.findViewById(R.id.bt_cancel);

        Button submit = (Button) view.findViewById(R.id.bt_submit);


        final AlertDialog dialog = builder.create();
        // The stored pin is read once when the dialog is built, so later changes are not seen
        // while the dialog is open.
        final String password = AppHelper.getEmpPass(this);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed value is trimmed and compared to the stored pin without regard to
                // case.
                if (passwordInput.getText().toString().trim().equalsIgnoreCase(password)) {
                    // Logout needs a nonzero latitude and longitude from the polling runnable.
                    // Before the first fix both are 0.0, so the toast below appears.
                    if (latitude != 0.0 && longitude != 0.0) {
                        progressLayout.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("Empid", AppHelper.getId(HomeActivity.this));
                            jsonObject.put("latitude", latitude);
                            jsonObject.put("longitude", longitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Posts the employee id and the current coordinates to the Logout endpoint
                        // built by AppHelper.buildApiUrl.
                        ApiRequests.postRequest(HomeActivity.this, 0, AppHelper.buildApiUrl("Logout"), jsonObject, new ApiRequests.ResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The dialog closes on any response, whether the server accepts or
                                // rejects the logout.
                                dialog.dismiss();
                                try {
                                    if (response.getBoolean("error")) {
                                        progressLayout.setVisibility(View.GONE);
                                        Toast.makeText(HomeActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        progressLayout.setVisibility(View.GONE);
                                        // On success the logged-in flag is cleared first, then
                                        // NewSyncViewActivity is opened with action "logout" and
                                        // this screen finishes.
                                        AppHelper.setLoggedIn(HomeActivity.this, false);
                                        Intent intent = new Intent(HomeActivity.this, NewSyncViewActivity.class);
                                        intent.putExtra("action", "logout");
                                        startActivity(intent);
                                        finish();
                                    }
                                    progressLayout.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                progressLayout.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Toast.makeText(context, "Location not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Your password is invalid, please try again.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        dialog.show();
    }

    /**
     * The count is stored even when no badge exists yet, so onCreateOptionsMenu can apply it
     * later. runOnUiThread lets callers on any thread update the badge.
     */
    public void setNotificationCount(int msgCount) {
        this.notificationCount = msgCount;
        if (notificationBadge == null)
            return;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides a zero count but keeps the badge's space in the action view.
                if (msgCount == 0)
                    notificationBadge.setVisibility(View.INVISIBLE);
                else {
                    notificationBadge.setVisibility(View.VISIBLE);
                    notificationBadge.setText(Integer.toString(msgCount));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The notification item uses a custom action view. Clicks on such a view do not reach
        // onOptionsItemSelected, so a listener is attached to it directly.
        final MenuItem menuItem = menu.findItem(R.id.menu_notification);
        View actionView = menuItem.getActionView();
        notificationBadge = (TextView) actionView.findViewById(R.id.hotlist_hot);
        // Applies the count loaded in onCreate, or set since then, now that the badge exists.
        setNotificationCount(this.notificationCount);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, NotificationListActivity.class));
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.log_out) {
            showLogoutDialog(this);
        } else if (id == R.id.sync_data) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upload Order Data from :");
            // The list position chosen maps to the action extra in the switch below: 0 is "today",
            // through to 5, which is "sync_all".
            CharSequence[] items = {"Today", "Yesterday", "Last 7 Days", "Last 15 Days", "This Month", "All"};

            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(HomeActivity.this, NewSyncViewActivity.class);
                                    switch (which) {
                                        case 0:
                                            intent.putExtra("action", "today");
                                            break;
                                        case 1:
                                            intent.putExtra("action", "yesterday");
                                            break;
                                        case 2:
                                            intent.putExtra("action", "sevenday");
                                            break;
                                        case 3:
                                            intent.putExtra("action", "fifteenday");
                                            break;
                                        case 4:
                                            intent.putExtra("action", "month");
                                            break;
                                        case 5:
                                            intent.putExtra("action", "sync_all");
                                            break;
                                        default:
                                            break;
                                    }
                                    // Any position outside 0 to 5 still starts
                                    // NewSyncViewActivity, but with no action extra.
                                    startActivity(intent);
                                }
                            }
            );

            AlertDialog syncDialog = builder.create();
            syncDialog.show();

        } else if (id == R.id.help) {
            startActivity(new Intent(HomeActivity.this, HelpPage.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After a grant, this asks again for any permission that is still missing, unless the
        // user has denied it for good. requestPermissions prompts only when at least one
        // permission is absent.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Starts at 1 because index 0 is already known to be granted. Example: [granted,
            // denied with rationale, granted] asks again; [granted, denied for good] returns
            // without asking.
            for (int i = 1; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    return;
                }
            }
            requestPermissions();
        }
    }

    /**
     * Sends the installed version code to the server and shows a blocking update dialog for each
     * returned entry with a higher version code.
     */
    public void checkAppVersion() {

        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_version", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequests.postRequest(HomeActivity.this, 0, AppHelper.buildApiUrl("get_app_version"), jsonObject, new ApiRequests.ResponseListener() {
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Log.d("version reponse: ", response.toString() + " currentVersion: " + String.valueOf(versionCode));

                        JSONArray versionArray = response.getJSONArray("version_data");
                        // Each array entry is checked on its own, so several newer entries produce
                        // several dialogs stacked on top of one another.
                        for (int i = 0; i < versionArray.length(); i++) {
                            JSONObject versionObject = versionArray.getJSONObject(i);
                            Log.d("HomeResponse: ", versionArray.toString());

                            int verCode = Integer.parseInt(versionObject.getString("version_code"));
                            Log.d("HomeResp: verCode ", String.valueOf(verCode));
                            final String url = versionObject.getString("version_url");
                            String versionNote = versionObject.getString("version_note");
                            // Example: installed 12 and server 13 shows the dialog; server 12 or
                            // lower only logs.
                            if (versionCode < verCode) {

                                Log.d("HomeResponse: --- ", "sucesss");

                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                                // The dialog cannot be cancelled and has only the Update button,
                                // so it closes only through that button, even when the URL is not
                                // valid.
                                builder.setCancelable(false);
                                builder.setTitle("New version is available. For better experience please update the app.");
                                builder.setMessage(versionNote);
                                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (URLUtil.isValidUrl(url)) {
                                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            // Opens the URL without keeping it in history, as a
                                            // separate document task. If no activity handles that,
                                            // the catch retries with a plain ACTION_VIEW intent.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else {

                                Log.d("HomeResponse: --- ", "failed");
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Errors from the panel refresh, job scheduling or service start are caught and logged, so
        // the version check below still runs.
        try {
            updateSalesTarget();
            // The location and data-sync jobs are scheduled again on every resume, along with a
            // fresh start request for the service.
            JobSchedulerHelper.scheduleLocationJob(getApplicationContext());
            JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
            Intent intent = new Intent(this, SyncLocationService.class);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkAppVersion();
    }

    protected void onStart() {
        // The first tick runs refreshDelayMs after onStart. Each tick reposts itself, so the loop
        // runs until onStop removes it.
        handler.postDelayed(locationRunnable = new Runnable() {
            public void run() {
                // A non-null longitude is taken as a complete fix; latitude and accuracy are read
                // alongside it.
                if (SyncLocationService.longitude != null) {
                    latitude = SyncLocationService.latitude;
                    longitude = SyncLocationService.longitude;
                    accuracy = SyncLocationService.accuracy;
                    refreshImage.clearAnimation();
                    latLongText.setText("Lat: " + SyncLocationService.latitude.toString() + " Long: " + SyncLocationService.longitude.toString());
                    accuracyText.setText("Accuracy : " + SyncLocationService.accuracy.toString());
                } else {
                    // With no fix, each tick restarts the rotation and shows placeholder text
                    // until the service reports coordinates.
                    refreshImage.startAnimation(rotateAnimation);
                    latLongText.setText("Finding Location...");
                    accuracyText.setText("Accuracy...");
                }
                // The reposted instance is kept in locationRunnable so that onStop can remove the
                // pending callback and stop the polling loop.
                locationRunnable = this;
                handler.postDelayed(locationRunnable, refreshDelayMs);
            }
        }, refreshDelayMs);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels the pending tick so no view updates run while the activity is stopped. onStart
        // posts a new runnable.
        handler.removeCallbacks(locationRunnable);
        try {
            super.onStop();
        } catch (Exception e) {
            Log.d("Stop", "onStop()", e);
            super.onStop();

        }
    }

}
