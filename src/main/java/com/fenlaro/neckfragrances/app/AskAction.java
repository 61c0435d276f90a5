/*
 * Presents four choices for how the signed-in employee's day is being spent. It collects a remark
 * or a partner employee where the choice needs one, then posts the choice with the current
 * coordinates to the LoginAction endpoint. onStart starts a one-second poll that copies the last
 * fix from SyncLocationService's static fields into latitude and longitude, and onStop removes it;
 * each submit path refuses to post while either coordinate is still 0. The click handlers feed
 * submitAction, whose reply either stores the returned action type and moves on to HomeActivity,
 * or hides progressLayout and shows the server message.
 */
package com.fenlaro.neckfragrances.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskAction extends AppCompatActivity {
    /**
     * Shown as soon as a choice is tapped; it is hidden again on error replies, parsing failures,
     * Cancel and missing location, while a successful reply leaves it shown because the activity
     * finishes.
     */
    private LinearLayout progressLayout;
    private LinearLayout soloCallLayout, jointCallLayout,
            absentLayout, onOtherWorkLayout;
    SQLiteDatabase db;
    private AppDatabaseHelper dbHelper;
    private Button logoutButton;
    /**
     * Raw employee array from the last get_join_emp reply; the spinner's selected position indexes
     * straight into it to read user_id.
     */
    private JSONArray empList;
    /**
     * Copied from SyncLocationService by the tick runnable; they stay 0 until a tick finds a
     * non-null longitude, and 0 is what the submit checks treat as no location.
     */
    private double latitude, longitude;
    /**
     * Copied alongside the coordinates but only written to the log.
     */
    private float accuracy;
    /**
     * user_id of the partner picked in the join-call spinner, or null after onNothingSelected; the
     * dialog's Submit does nothing while it is null.
     */
    private String selectedJoinEmpId;
    /**
     * Created while the activity is constructed on the main thread, so its callbacks run on that
     * thread and can write the coordinate fields the click handlers read without extra
     * synchronization.
     */
    Handler handler = new Handler();
    /**
     * Holds the currently scheduled poll so onStop can remove it.
     */
    Runnable tickRunnable;
    /**
     * Used both as the first delay and as the repeat interval of the location poll.
     */
    int delayMillis = 1000;
    private String logTag = "AskAction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_action);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbHelper = new AppDatabaseHelper(this);
        initViews();
        setClickListeners();
    }

    /**
     * Builds the spinner labels from each employee's user_name in array order. An entry that is
     * not an object or has no user_name is logged and skipped instead of aborting the list, so an
     * empty or fully malformed array yields an empty list.
     */
    private ArrayList<String> parseUserNames(JSONArray empList) {
        ArrayList<String> empNameList = new ArrayList<>();
        for (int i = 0; i < empList.length(); ++i) {
            String name = null;
            try {
                JSONObject employee = empList.getJSONObject(i);
                name = employee.getString("user_name");
                empNameList.add(name);
                Log.d("FirstLogin", "FoundName: " + employee.getString("user_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return empNameList;
    }

    /**
     * Posts one action choice: the click handlers pass 1 for solo call, 2 for joint call, 3 for
     * other work and 5 for absent. It reads the stored employee id first; when that is empty it
     * sends the user back to LoginActivity without posting.
     */
    private void submitAction(final Integer action, String joinEmpId, String remark) {
        String empId = AppHelper.getId(this);
        if (empId.equals("")) {
            Toast.makeText(this, "Login Again", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // With org.json, putting a null value removes the key, so a solo call sends neither
            // JoinEmpID nor Remarks, and absent sends Remarks but no JoinEmpID.
            JSONObject postObj = new JSONObject();
            try {
                postObj.put("Empid", empId);
                postObj.put("ActionType", action);
                postObj.put("JoinEmpID", joinEmpId);
                postObj.put("Remarks", remark);
                // The coordinates are whatever the last poll copied; callers have already checked
                // that neither is 0.
                postObj.put("latitude", latitude);
                postObj.put("longitude", longitude);

            } catch (JSONException e) {
                Log.d(logTag, "FoundName: " + e.getMessage());
                e.printStackTrace();

            }
            // The reply arrives asynchronously; only the error branch and parsing failures hide
            // progressLayout, since the success branch leaves the screen.
            ApiRequests.postRequest(this, 0,
                    AppHelper.buildApiUrl("LoginAction"),
                    postObj, new ApiRequests.ResponseListener() {
                        @Override
                        public void onResponse(JSONObject result) {
                            try {
                                if (result.getBoolean("error")) {
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(AskAction.this, result.getString("msg"),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Stores the server's action_type before launching
                                    // HomeActivity; if the key is missing, getInt throws and the
                                    // catch below reports a parsing error instead of navigating.
                                    AppHelper.setActionType(AskAction.this, result.getInt("action_type"));
                                    Intent homeIntent = new Intent(AskAction.this, HomeActivity.class);
                                    startActivity(homeIntent);
                                    // Finishing removes this screen, so going back from
                                    // HomeActivity does not return to the choice list.
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressLayout.setVisibility(View.GONE);
                                Toast.makeText(AskAction.this, "Network Parsing Error",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Starts with the progress overlay hidden; logoutButton is looked up here too so
     * setClickListeners can attach to it.
     */
    private void initViews() {
        progressLayout = findViewById(R.id.askaction_progress);
        progressLayout.setVisibility(View.GONE);
        soloCallLayout = findViewById(R.id.layout_solo_call);
        jointCallLayout = findViewById(R.id.layout_joint_call);
        absentLayout = findViewById(R.id.layout_absent);
        onOtherWorkLayout = findViewById(R.id.layout_on_other_work);
        logoutButton = findViewById(R.id.logout);
    }

    private void setClickListeners() {
        // Solo call needs no extra input, so it posts directly once the poll has delivered a
        // location.
        soloCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                db = dbHelper.getWritableDatabase();
                // Both coordinates must be nonzero: a fix with latitude 12.97 but longitude still
                // 0 is rejected just like the initial 0/0.
                if (latitude != 0 && longitude != 0) {
                    submitAction(1, null, null);
                } else {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(AskAction.this, "No location found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Two-step flow: fetch the partner list, then show a spinner dialog; the action is posted
        // only from that dialog's Submit.
        jointCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                progressLayout.setVisibility(View.VISIBLE);
                JSONObject postObj = new JSONObject();
                try {
                    postObj.put("Empid", AppHelper.getId(AskAction.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // progressLayout stays visible while this request is in flight and while the
                // resulting dialog is open.
                ApiRequests.postRequest(AskAction.this, 0, AppHelper.buildApiUrl("get_join_emp"),
                        postObj, new ApiRequests.ResponseListener() {
                            @Override
                            public void onResponse(JSONObject result) {
                                try {
                                    if (result.getBoolean("error")) {
                                        progressLayout.setVisibility(View.GONE);
                                        Toast.makeText(AskAction.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Kept in the field so the spinner listener, created
                                        // below, reads user_id from the same array whose names
                                        // fill the spinner.
                                        empList = result.getJSONArray("emp_list");
                                        View v = getLayoutInflater().inflate(R.layout.spinner_dialog_box, null);
                                        final Spinner userNamesSpinner = v.findViewById(R.id.spinner_join_emp);

                                        ArrayAdapter spinnerAdapter = new ArrayAdapter<>(AskAction.this, R.layout.spinner_dropdown_item, parseUserNames(empList));

                                        userNamesSpinner.setAdapter(spinnerAdapter);
                                        userNamesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                                try {
                                                    // Maps the spinner position back to the employee
                                                    // object; for example, position 2 reads user_id from
                                                    // the third object of empList.
                                                    selectedJoinEmpId = empList.getJSONObject(position).getString("user_id");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    progressLayout.setVisibility(View.GONE);
                                                    Toast.makeText(AskAction.this, "Something Going Wrong", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parentView) {
                                                selectedJoinEmpId = null;
                                                Toast.makeText(AskAction.this, "Please Select an Employee", Toast.LENGTH_SHORT).show();
                                            }

                                        });

                                        Log.d("FirstLogin", "Result: " + result.toString());
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AskAction.this);
                                        builder.setTitle("With whom you doing Join Call?");
                                        builder.setView(v);
                                        // The positive button gets a null listener here and a real
                                        // one after show(). A listener given through the builder
                                        // would always dismiss the dialog, whereas one set on the
                                        // Button directly lets Submit keep it open when nothing is
                                        // selected.
                                        builder.setPositiveButton("Submit", null);
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                progressLayout.setVisibility(View.GONE);
                                                Toast.makeText(AskAction.this, "Action Cancelled", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        final AlertDialog dialog = builder.create();
                                        dialog.show();
                                        // getButton only returns the button once the dialog has
                                        // been shown, so this must follow show().
                                        Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        submitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // With no selection the click is ignored and the
                                                // dialog stays open; once an employee is selected,
                                                // the dialog is dismissed whether or not the post
                                                // could be made.
                                                if (selectedJoinEmpId != null) {
                                                    if (latitude != 0 && longitude != 0) {
                                                        submitAction(2, selectedJoinEmpId, null);
                                                    } else {
                                                        progressLayout.setVisibility(View.GONE);
                                                        Toast.makeText(AskAction.this, "No location found", Toast.LENGTH_SHORT).show();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(AskAction.this, "Network Parsing Error",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });


            }
        });

        // Asks for a free-text reason and posts action 5 with it as Remarks.
        absentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(AskAction.this);

                // Wrapping the input in a FrameLayout gives it a parent whose LayoutParams carry
                // the dialog_margin side insets.
                final EditText reasonInput = new EditText(AskAction.this);
                FrameLayout container = new FrameLayout(AskAction.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                container.addView(reasonInput);
                reasonInput.setLayoutParams(params);
                builder.setTitle("Why you beeing Absent?");
                builder.setView(container);
                builder.setPositiveButton("Submit", null);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressLayout.setVisibility(View.GONE);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is trimmed first, so input of only spaces counts as empty; it
                        // keeps the dialog open and shows an error on the field.
                        String remark = reasonInput.getText().toString().trim();
                        if (remark != null && !remark.isEmpty()) {
                            if (latitude != 0 && longitude != 0) {
                                submitAction(5, null, remark);
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                Toast.makeText(AskAction.this, "No location found", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        } else {
                            reasonInput.setError("Please Enter Reason");
                            Toast.makeText(AskAction.this, "Please Enter Reason.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Same dialog pattern as absent, but posts action 3 with the description as Remarks.
        onOtherWorkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(AskAction.this);

                final EditText reasonInput = new EditText(AskAction.this);
                FrameLayout container = new FrameLayout(AskAction.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                container.addView(reasonInput);
                reasonInput.setLayoutParams(params);
                builder.setTitle("Please Describe Your Work");
                builder.setView(container);
                builder.setPositiveButton("Submit", null);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressLayout.setVisibility(View.GONE);
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String remark = reasonInput.getText().toString().trim();
                        if (remark != null && !remark.isEmpty()) {
                            if (latitude != 0 && longitude != 0) {
                                submitAction(3, null, remark);
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                Toast.makeText(AskAction.this, "No location found", Toast.LENGTH_SHORT).show();
                            }
                            // Dismissed after any non-empty description, including when the post
                            // is refused for lack of location.
                            dialog.dismiss();
                        } else {
                            reasonInput.setError("Please Enter Discription");
                            Toast.makeText(AskAction.this, "Please Enter Discription.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        // Clears only the logged-in flag through AppHelper and returns to LoginActivity; the
        // location poll stops when onStop runs for this finishing activity.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.setLoggedIn(AskAction.this, false);
                Intent intent = new Intent(AskAction.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {


        // Polls the last known location from the sync service every delayMillis
        handler.postDelayed(tickRunnable = new Runnable() {
            public void run() {
                // Copies only once SyncLocationService has published a longitude; until then the
                // fields keep their previous values.
                if (SyncLocationService.longitude != null) {
                    latitude = SyncLocationService.latitude;

                    longitude = SyncLocationService.longitude;
                    accuracy = SyncLocationService.accuracy;
                    Log.d(logTag, "mLatitude--" + latitude + "--mLongitude----" + longitude + "----mAccuracy--" + accuracy);
                }

                // Re-posts itself each tick, so the poll keeps running until onStop removes it;
                // tickRunnable keeps pointing at the object that is actually queued.
                tickRunnable = this;
                handler.postDelayed(tickRunnable, delayMillis);
            }
        }, delayMillis);


        super.onStart();
    }

    @Override
    protected void onStop() {
        // Removing the pending tick stops the poll while the screen is hidden; onStart schedules a
        // fresh one.
        handler.removeCallbacks(tickRunnable);
        super.onStop();
    }

}
