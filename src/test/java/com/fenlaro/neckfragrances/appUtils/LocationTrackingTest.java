/*
 * Drives SyncLocationService through Robolectric's paused main looper and its simulated
 * LocationManager. Fixes the service keeps are counted as rows in the app database's location
 * table. Services are started by Home, by the test directly, or by AlertActivity after a settings
 * or permission answer, and the test runs them itself. It then advances the clock so fixes can
 * arrive.
 */
package com.fenlaro.neckfragrances.appUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.AlertActivity;
import com.fenlaro.neckfragrances.app.HomeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These statics hold a job dispatcher and the last kept fix; clearing them stops one
        // test's values from reaching the next.
        JobSchedulerHelper.dispatcher = null;
        SyncLocationService.latitude = null;
        SyncLocationService.longitude = null;
        SyncLocationService.accuracy = null;
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.9716, 77.5946);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
    }

    /**
     * Moves the main looper's clock ahead and runs every task that falls due in that span.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Builds a GPS fix stamped with the current time and hands it to the location listeners, as a
     * real provider would.
     */
    private void giveFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Counts only rows at the coordinates preparePhone gave, so fixes from giveFix are not
     * counted.
     */
    private int savedFixes() {
        Cursor c = new AppDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT * FROM location WHERE latitude = 12.9716 AND longitude = 77.5946", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void recurringJobFromHomeSavesTheDevicesLocationAndHomeShowsIt() {
        // The upload job Home also schedules runs at once and in line, so it can't take the fixes saved below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestSupport.runStartedServices();
        // Seven seconds let the first fix arrive and Home show it.
        idle(7);
        assertEquals("Lat: 12.9716 Long: 77.5946", ((TextView) home.findViewById(R.id.txt_lat_long)).getText().toString());
        int before = savedFixes();

        // At 7 + 594 = 601 seconds after setup, the service has been started again; peek leaves
        // that start queued for runStartedServices.
        idle(594);
        assertEquals(SyncLocationService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        AppTestSupport.runStartedServices();
        idle(7);

        // The second run adds exactly one more row.
        assertEquals(before + 1, savedFixes());
        // 12 is the accuracy of the fix the phone was prepared with.
        assertEquals(12f, SyncLocationService.accuracy, 0f);
        // After another 600 seconds the service is started once more, so the runs keep recurring.
        idle(600);
        assertEquals(SyncLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLessAccurateLaterFixDoesNotReplaceTheBestOne() {
        // The service is started directly, without Home.
        app.startService(new Intent(app, SyncLocationService.class));
        AppTestSupport.runStartedServices();
        idle(5);
        // A later fix with accuracy 40 arrives after the first fix has been kept.
        giveFix(13.5, 78.5, 40f);
        idle(2);

        // Only the first fix is saved, and the kept latitude is still the prepared one.
        assertEquals(1, savedFixes());
        assertEquals(12.9716, SyncLocationService.latitude, 0);
    }

    @Test
    public void aRunWithoutAFixSavesNothing() {
        // Stale values are left in the statics while neither provider has a last known location.
        // The run must not save those stale values as a fix.
        SyncLocationService.latitude = 13.5;
        SyncLocationService.longitude = 78.5;
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);

        app.startService(new Intent(app, SyncLocationService.class));
        AppTestSupport.runStartedServices();
        idle(7);

        Cursor c = new AppDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT * FROM location", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void locationOffOpensTheLocationSettingsAndRestartsTheServiceOnceTurnedOn() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the service opens AlertActivity instead of reading a location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.startService(new Intent(app, SyncLocationService.class));
        AppTestSupport.runStartedServices();
        AlertActivity alert = (AlertActivity) AppTestSupport.followNextActivity();
        idle(1);

        ShadowActivity.IntentForResult asked = shadowOf(alert).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        // The alert asks for location settings with request code 1000, and no service is restarted
        // before the answer.
        assertEquals(1000, asked.requestCode);
        assertEquals(null, shadowOf(app).getNextStartedService());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on and the settings answer comes back, the alert finishes and restarts the
        // service, which then saves one fix.
        shadowOf(alert).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());

        assertTrue(alert.isFinishing());
        AppTestSupport.runStartedServices();
        idle(7);
        assertEquals(1, savedFixes());
    }

    @Test
    public void missingPermissionIsAskedForAndTheServiceRestartsOnceGranted() {
        // With fine location denied, the service opens AlertActivity, which asks for that
        // permission with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.startService(new Intent(app, SyncLocationService.class));
        AppTestSupport.runStartedServices();
        AlertActivity alert = (AlertActivity) AppTestSupport.followNextActivity();

        ShadowActivity.PermissionsRequest asked = shadowOf(alert).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(null, shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the callback directly. The alert then finishes and
        // restarts the service, which saves one fix.
        alert.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(alert.isFinishing());
        AppTestSupport.runStartedServices();
        idle(7);
        assertEquals(1, savedFixes());
    }
}
