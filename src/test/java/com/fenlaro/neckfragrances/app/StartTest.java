/*
 * Tests where the app starts: the launcher intent must name LoginActivity and show its sign-in
 * form without moving on. A user already marked signed in must be sent straight to HomeActivity.
 */
package com.fenlaro.neckfragrances.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAtTheSignInScreen() {
        // The launch intent comes from the package manager, so it checks the manifest's launcher
        // entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertTrue(!login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.emp_code).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_signin).getVisibility());
        // With no one signed in, the sign-in screen starts nothing else.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void userSignedInTodayGoesStraightToHome() {
        AppTestSupport.preparePhone(28.6139, 77.2090);
        // The phone location and a stored sign-in are set before the activity is built, so
        // LoginActivity sees them on create.
        AppTestSupport.signedIn("1", "E001", "1234", 1);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The activity finishes during setup and hands over to Home.
        assertTrue(login.isFinishing());
        assertTrue(AppTestSupport.followNextActivity() instanceof HomeActivity);
    }
}
