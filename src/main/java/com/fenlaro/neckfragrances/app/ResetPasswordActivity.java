/*
 * Lets a signed-in user change their PIN. The button tap and the keyboard Done action run the same
 * checks in the same order: old, new and confirm fields must be non-empty, and new must equal
 * confirm. Only then does resetPassword post the employee code and both PINs to the "Reset_pin"
 * API. A success reply marks the user logged in, stores the new PIN and opens HomeActivity. An
 * error reply marks the user logged out and shows the server message.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Read from the inputs at submit time and kept in fields so resetPassword and its response
     * callback can use newPin.
     */
    String oldPin;
    String newPin;
    String confirmPin;

    LinearLayout progressBar;
    EditText passwordInput;
    EditText confirmPwdInput;
    EditText oldPasswordInput;
    TextView doneButton;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Reset Password");
        initViews();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPin = oldPasswordInput.getText().toString();
                confirmPin = confirmPwdInput.getText().toString();
                newPin = passwordInput.getText().toString();

                // Only the first failing check sets an error, so at most one field is flagged per
                // attempt.
                if (oldPin.length() == 0) {
                    oldPasswordInput.setError("Please Enter Old Password");
                } else if (newPin.length() == 0) {
                    passwordInput.setError("Please Enter Password");
                } else if (confirmPin.length() == 0) {
                    confirmPwdInput.setError("Please Enter Employee Code");
                } else {
                    if(newPin.equals(confirmPin)) {
                        resetPassword();
                    } else {
                        confirmPwdInput.setError("Password Not Match!!");
                    }
                }
            }
        });
        confirmPwdInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; other editor actions return false and keep
                // their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    oldPin = oldPasswordInput.getText().toString();
                    confirmPin = confirmPwdInput.getText().toString();
                    newPin = passwordInput.getText().toString();

                    if (oldPin.length() == 0) {
                        oldPasswordInput.setError("Please Enter Old Password");
                    } else if (newPin.length() == 0) {
                        passwordInput.setError("Please Enter Password");
                    } else if (confirmPin.length() == 0) {
                        confirmPwdInput.setError("Please Enter Employee Code");
                    } else {
                        if(newPin.equals(confirmPin)) {
                            resetPassword();
                        } else {
                            confirmPwdInput.setError("Password Not Match!!");
                        }
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initViews() {
        confirmPwdInput = (EditText) this.findViewById(R.id.confirm_pwd);
        passwordInput = (EditText) this.findViewById(R.id.password);
        oldPasswordInput = (EditText) this.findViewById(R.id.old_password);
        doneButton = (TextView) this.findViewById(R.id.btn_done);
        progressBar = (LinearLayout) this.findViewById(R.id.progress_bar);
    }

    private void resetPassword() {
        // The progress overlay is shown before the request and hidden on every path through the
        // response handler.
        progressBar.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Empcode", AppHelper.getCode(this));
            jsonObject.put("Newpin", newPin);
            jsonObject.put("Oldpin", oldPin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.postRequest(this, 0, AppHelper.buildApiUrl("Reset_pin"), jsonObject, new ApiRequests.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is read as a boolean "error" flag plus a "msg" text; a missing key
                    // throws JSONException, which is logged.
                    if (response.getBoolean("error")) {
                        progressBar.setVisibility(View.GONE);
                        AppHelper.setLoggedIn(ResetPasswordActivity.this, false);
                        Toast.makeText(ResetPasswordActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        // Only this exact server message also flags the old-PIN field; other error
                        // messages appear only as a toast.
                        if (response.getString("msg").equals("Your Pin is Invalid")) {
                            oldPasswordInput.setError("Your Old Pin Is Invalid");
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Intent mainIntent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
                        AppHelper.setLoggedIn(ResetPasswordActivity.this, true);
                        // The stored PIN is updated only after the server accepts the change, so a
                        // failed request keeps the old stored value.
                        AppHelper.setEmpPass(ResetPasswordActivity.this, newPin);
                        startActivity(mainIntent);
                        ResetPasswordActivity.this.finish();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Repeated after the catch so the overlay also closes when reading the reply
                // throws.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
