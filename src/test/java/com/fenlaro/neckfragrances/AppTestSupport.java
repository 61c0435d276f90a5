package com.fenlaro.neckfragrances;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.ShopApiServer;

/**
 * What the tests and the start command share: the replacement server (started once, on port 80 of this
 * machine, which the hosts file names as the app's server), the phone's state, and waiting for answers
 * that Volley and Retrofit deliver on the main looper.
 */
public class AppTestSupport {
    public static ShopApiServer server;
    /** The services running in the application of the test now, by class. */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application runningFor;
    private static int startId;

    public static synchronized ShopApiServer startServer() {
        if (server == null) {
            server = ShopApiServer.start(80);
        }
        return server;
    }

    /** Location on with a fix, the permissions the app asks for granted, a device id and a camera app. */
    public static void preparePhone(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        giveLocation(latitude, longitude, 12f);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A new GPS fix, which the phone hands to the app's location requests and keeps as its last. */
    public static void giveLocation(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Stores a session signed in today, as LoginActivity leaves it. */
    public static void signedIn(String empId, String code, String pin, int actionType) {
        Context context = RuntimeEnvironment.getApplication();
        AppHelper.setId(context, empId);
        AppHelper.setCode(context, code);
        AppHelper.setEmpPass(context, pin);
        AppHelper.setActionType(context, actionType);
        AppHelper.setSyncStatus(context, 1);
        AppHelper.setLoggedIn(context, true);
    }

    /** Idles the main looper until the condition holds; false after 20 seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The text a screen or a row shows in one of its views. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Runs each service the app started, as the system would: created, then handed its start command; one
     * that is running gets a new start command, and one that stopped itself is destroyed.
     */
    public static void runStartedServices() {
        if (runningFor != RuntimeEnvironment.getApplication()) {
            running.clear();
            runningFor = RuntimeEnvironment.getApplication();
        }
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(type).get()).isStoppedBySelf()) {
                running.remove(type).destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (!running.containsKey(type)) {
                    running.put(type, Robolectric.buildService(type, next).create());
                }
                running.get(type).withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the app started, created and shown as the system would; null when none. */
    public static Activity followNextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
