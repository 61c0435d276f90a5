/*
 * Robolectric tests that fill in LoginActivity's code and pin fields, click its buttons and check
 * the results against a local ShopApiServer. The checks cover field errors, toasts, the values
 * AppHelper stores and the next activity started. Each test gets a fresh server, a phone location
 * and a newly built activity from setUp. Server answers arrive later, so tests wait on a condition
 * before asserting. Permission prompts are answered by setting Robolectric's grants and then
 * calling onRequestPermissionsResult directly. The last test edits EMP102's record on the server
 * and then restores it.
 */
package com.fenlaro.neckfragrances.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application; AppHelper reads the signed-in session values through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ShopApiServer server;
    private LoginActivity login;

    @Before
    public void setUp() {
        // The server is kept so tests can read its stored data, always inside synchronized
        // (server).
        server = AppTestSupport.startServer();
        // Sets the phone's location to these latitude and longitude values before the activity is
        // built.
        AppTestSupport.preparePhone(28.6139, 77.2090);
        // setup() carries the activity through create, start and resume, so its views exist before
        // signIn touches them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and clicks sign in, then returns without waiting; callers wait themselves
     * when a server answer is involved.
     */
    private void signIn(String code, String pin) {
        ((EditText) login.findViewById(R.id.emp_code)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(pin);
        login.findViewById(R.id.btn_signin).performClick();
    }

    @Test
    public void emptyCodeOrPinIsRefused() {
        // An empty code is refused by the screen itself, with an error set on the code field.
        signIn("", "1234");
        assertEquals("Please Enter Employee Code", ((EditText) login.findViewById(R.id.emp_code)).getError().toString());
        // The same activity is reused; this time only the pin is empty, so the error lands on the
        // password field.
        signIn("EMP101", "");
        assertEquals("Please Enter Password", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // Neither refused attempt started any activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void knownCodeAndPinSignInAndGoHome() {
        // EMP101 with pin 1234 is accepted; the server's employee id, 101, is stored apart from
        // the code EMP101.
        signIn("EMP101", "1234");

        // The activity finishes only after the server's answer, so the test waits for that before
        // checking the stored session.
        assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
        assertEquals("101", AppHelper.getId(context));
        assertEquals("EMP101", AppHelper.getCode(context));
        assertEquals("1234", AppHelper.getEmpPass(context));
        assertTrue(AppHelper.isLoggedIn(context));
        // A successful sign-in goes to HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsTheServersMessage() {
        // The toast shows the server's own text, "Invalid Pin", and the user stays signed out on
        // the login screen.
        signIn("EMP101", "9999");

        assertTrue(AppTestSupport.waitFor(() -> "Invalid Pin".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppHelper.isLoggedIn(context));
        assertFalse(login.isFinishing());
    }

    @Test
    public void grantAtThePhoneStatePromptStillAsksTheServer() {
        // Phone-state permission is denied before the click, so sign-in stops at the prompt. It is
        // granted before the answer below is delivered with request code 999. The server is still
        // asked afterwards, which the toast proves.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        signIn("EMP101", "9999");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        login.onRequestPermissionsResult(999, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(AppTestSupport.waitFor(() -> "Invalid Pin".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppHelper.isLoggedIn(context));
        assertFalse(login.isFinishing());
    }

    @Test
    public void storageGrantedAfterSignInGoesHome() {
        // With storage denied, sign-in succeeds and the id 101 is stored, but the activity stays
        // open until the grant arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn("EMP101", "1234");
        assertTrue(AppTestSupport.waitFor(() -> "101".equals(AppHelper.getId(context))));
        assertFalse(login.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 carries location and both storage permissions, all granted, as one
        // answer.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The activity finishes inside the permission callback, so no wait is needed.
        assertTrue(login.isFinishing());
        assertTrue(AppHelper.isLoggedIn(context));
    }

    @Test
    public void phoneThatRefusesItsDeviceIdStillSignsIn() {
        // The telephony service refuses to give a device id, yet sign-in still completes and
        // stores Build.SERIAL as the imei.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        signIn("EMP101", "1234");

        assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
        assertTrue(AppHelper.isLoggedIn(context));
        assertEquals(Build.SERIAL, AppHelper.getImei(context));
    }

    @Test
    public void forgotPinIsSentFromTheSignInScreen() {
        // Forgot opens an inline layout on the same screen rather than a new activity.
        login.findViewById(R.id.btn_forgot).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.mForgot_layout).getVisibility());
        ((EditText) login.findViewById(R.id.emp_id)).setText("EMP101");
        login.findViewById(R.id.btn_done).performClick();

        // After the request succeeds, the layout is hidden again.
        assertTrue(AppTestSupport.waitFor(() -> "Your Request Successfully Submitted".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, login.findViewById(R.id.mForgot_layout).getVisibility());
        // The server records the request by employee id 101, not by the code EMP101 that was
        // typed.
        synchronized (server) {
            JsonObject request = server.data().getAsJsonArray("pin_requests").get(0).getAsJsonObject();
            assertEquals("101", request.get("emp_id").getAsString());
        }
    }

    @Test
    public void resetPinIsCheckedAndTheNewPinSignsIn() {
        // Unlike EMP101, EMP102's sign-in opens ResetPasswordActivity rather than Home.
        signIn("EMP102", "5678");
        assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
        ResetPasswordActivity reset = (ResetPasswordActivity) AppTestSupport.followNextActivity();

        ((EditText) reset.findViewById(R.id.old_password)).setText("0000");
        ((EditText) reset.findViewById(R.id.password)).setText("4321");
        ((EditText) reset.findViewById(R.id.confirm_pwd)).setText("4321");
        // A wrong old pin (0000 against 5678) sets an error on the old-password field and keeps
        // the screen open.
        reset.findViewById(R.id.btn_done).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ((EditText) reset.findViewById(R.id.old_password)).getError() != null));
        assertFalse(reset.isFinishing());

        ((EditText) reset.findViewById(R.id.old_password)).setText("5678");
        // With the right old pin, the screen finishes, Home follows, and the new pin 4321 becomes
        // the stored pin.
        reset.findViewById(R.id.btn_done).performClick();
        assertTrue(AppTestSupport.waitFor(() -> reset.isFinishing()));
        assertTrue(AppTestSupport.followNextActivity() instanceof HomeActivity);
        assertEquals("4321", AppHelper.getEmpPass(context));

        // Clearing the signed-in flag stops the new LoginActivity from skipping straight to Home,
        // so the new pin can be tried against the server.
        AppHelper.setLoggedIn(context, false);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn("EMP102", "4321");
        assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
        // Writes EMP102's pin and pin_status back to 5678 and 1 in the server's data, undoing this
        // test's change.
        synchronized (server) {
            for (com.google.gson.JsonElement employee : server.data().getAsJsonArray("employees")) {
                if (employee.getAsJsonObject().get("emp_code").getAsString().equals("EMP102")) {
                    employee.getAsJsonObject().addProperty("pin", "5678");
                    employee.getAsJsonObject().addProperty("pin_status", "1");
                }
            }
        }
    }
}
