/*
 * Tests the start-up routing of HomeActivity, the AskAction screen for choosing the day's action,
 * sign-in expiry, the storage permission flow, the version check and logout, all against a
 * ShopApiServer. setUp starts the server, sets the phone's location and clears the static location
 * fix in SyncLocationService, so every test starts without a fix. open runs the services a screen
 * started and waits for a fix. askFromHome reaches AskAction through Home. lastRecord and
 * nextStarted read what the app sent to the server and which screens it started.
 */
package com.fenlaro.neckfragrances.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same instance that AppTestSupport.startServer returns. Tests edit its data in place and
     * stop and restart it.
     */
    private ShopApiServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        AppTestSupport.preparePhone(28.6139, 77.2090);
        // These static fields stay set between tests in the same run. Clearing them keeps a fix
        // from an earlier test from reaching screens that should find none.
        SyncLocationService.latitude = null;
        SyncLocationService.longitude = null;
        SyncLocationService.accuracy = null;
    }

    /** The services the screen started run, and a second passes for its location poll. */
    private <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        AppTestSupport.runStartedServices();
        // The result of waitFor is ignored, so open returns even if no fix arrives.
        AppTestSupport.waitFor(() -> SyncLocationService.longitude != null);
        // Idling the main looper for two seconds runs the delayed callbacks posted by the screen,
        // such as its location poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Home, opened without the day's action, starts the location service and asks for the action. */
    private AskAction askFromHome() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 0);
        open(HomeActivity.class);
        AskAction ask = (AskAction) AppTestSupport.followNextActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ask;
    }

    /** The fix an earlier run of the location service left. */
    private static void serviceHasAFix() {
        SyncLocationService.latitude = 28.6139;
        SyncLocationService.longitude = 77.2090;
        SyncLocationService.accuracy = 12f;
    }

    /**
     * Takes one queued start from the application shadow, which records starts from any context.
     * It returns null when nothing is queued, and each call consumes an entry.
     */
    private String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Returns the newest row of a server table, read under the server lock. An empty table makes
     * get(-1) throw.
     */
    private JsonObject lastRecord(String table) {
        synchronized (server) {
            JsonArray rows = server.data().getAsJsonArray(table);
            return rows.get(rows.size() - 1).getAsJsonObject();
        }
    }

    @Test
    public void homeRoutesByTheDaysAction() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 0);
        AppHelper.setSyncStatus(context, 0);
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent sync = shadowOf(first).getNextStartedActivity();
        assertEquals(NewSyncViewActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals("sync_all", sync.getStringExtra("action"));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(AskAction.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        AppHelper.setActionType(context, 5);
        assertFalse(Robolectric.buildActivity(HomeActivity.class).setup().get().isFinishing());
        assertEquals("You are Absent Today.", ShadowToast.getTextOfLatestToast());
        AppHelper.setActionType(context, 3);
        assertFalse(Robolectric.buildActivity(HomeActivity.class).setup().get().isFinishing());
        assertEquals("You are on Other Work Today.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutHomeWithAFixOpensSignIn() {
        serviceHasAFix();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void storageDeniedForGoodIsNotAskedAgain() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();

        home.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertSame(asked, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void locationPollStopsWithTheScreen() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        serviceHasAFix();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Finding Location...", ((TextView) home.findViewById(R.id.txt_lat_long)).getText().toString());

        ActivityController<AskAction> ask = Robolectric.buildActivity(AskAction.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ask.pause().stop();
        // Reads the handler and tickRunnable fields of AskAction directly. No callback may remain
        // queued once the screen is stopped.
        assertFalse(ask.get().handler.hasCallbacks(ask.get().tickRunnable));
    }

    @Test
    public void withoutAFixEachActionHidesItsProgress() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 0);
        AskAction ask = Robolectric.buildActivity(AskAction.class).setup().get();
        android.view.View progress = ask.findViewById(R.id.askaction_progress);

        ask.findViewById(R.id.layout_solo_call).performClick();
        assertEquals("No location found", ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.GONE, progress.getVisibility());

        ask.findViewById(R.id.layout_joint_call).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(android.view.View.GONE, progress.getVisibility());

        for (int tile : new int[]{R.id.layout_absent, R.id.layout_on_other_work}) {
            ask.findViewById(tile).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            findEditText(dialog.getWindow().getDecorView()).setText("Fever");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(android.view.View.GONE, progress.getVisibility());
        }
        assertFalse(ask.isFinishing());
    }

    @Test
    public void signInLastsTheDayItWasMade() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        assertTrue(AppHelper.isLoggedIn(context));
        // Moving lastlogindate back by 24 hours (86,400,000 ms) ends the sign-in, and
        // LoginActivity then stays open instead of finishing.
        context.getSharedPreferences(AppHelper.prefsName, Context.MODE_PRIVATE).edit()
                .putLong("lastlogindate", System.currentTimeMillis() - 24L * 60 * 60 * 1000).commit();

        assertFalse(AppHelper.isLoggedIn(context));
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    @Test
    public void jointCallListsColleaguesAndIsRecorded() {
        AskAction ask = askFromHome();

        ask.findViewById(R.id.layout_joint_call).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Anita Sharma", ((android.widget.Spinner) dialog.findViewById(R.id.spinner_join_emp)).getSelectedItem());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppTestSupport.waitFor(ask::isFinishing));
        assertEquals(2, (int) AppHelper.getActionType(context));
        assertEquals("102", lastRecord("actions").get("JoinEmpID").getAsString());
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void absenceNeedsAReasonAndIsRecorded() {
        AskAction ask = askFromHome();

        ask.findViewById(R.id.layout_absent).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please Enter Reason.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        EditText reason = findEditText(dialog.getWindow().getDecorView());
        reason.setText("Fever");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppTestSupport.waitFor(ask::isFinishing));
        assertEquals(5, (int) AppHelper.getActionType(context));
        assertEquals("Fever", lastRecord("actions").get("Remarks").getAsString());
    }

    @Test
    public void withoutTheServerTheDaysActionSaysThereIsNoConnection() {
        AskAction ask = askFromHome();
        // With the server stopped, the request fails with a NoConnectionError toast and the screen
        // stays open. The finally block makes the server listen again even if an assertion fails,
        // so later tests still have it.
        server.stop();
        try {
            ask.findViewById(R.id.layout_solo_call).performClick();

            assertTrue(AppTestSupport.waitFor(() -> ask.findViewById(R.id.askaction_progress).getVisibility() == android.view.View.GONE));
            assertEquals("lost internet connection: NoConnectionError", ShadowToast.getTextOfLatestToast());
            assertFalse(ask.isFinishing());
        } finally {
            try {
                server.listen(80);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /**
     * Depth-first search that returns the first EditText under view, or null if none. The dialogs'
     * reason field is found this way because no id is used for it here.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeShowsLocationTargetCallsAndOpensItsScreens() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        // The target is stored as "target-sold". The home screen shows the remaining amount as
        // 50000 - 12500 = 37500.
        AppHelper.setSalesTarget(context, "50000-12500");
        AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
        String now = String.valueOf(System.currentTimeMillis());
        // The first order has amount 200.0 and the second 0.0. The counts show TC 2 and PC 1, a
        // ratio of 1 / 2 = 50%.
        dbHelper.insertOrder(dbHelper.getWritableDatabase(), "C1", "xxx", "S1", 77.2, 28.6, 10f, "0", "1", "D01", "2", 200.0, "0", now);
        dbHelper.insertOrder(dbHelper.getWritableDatabase(), "C2", "xxx", "S2", 77.2, 28.6, 10f, "0", "0", "0", "0", 0.0, "3", now);

        HomeActivity home = open(HomeActivity.class);

        // The longitude stored as 77.2090 is shown as 77.209, the shortest decimal form of the
        // double.
        assertEquals("Lat: 28.6139 Long: 77.209", ((TextView) home.findViewById(R.id.txt_lat_long)).getText().toString());
        assertEquals("Target Rs. 50000\n Sell Rs.12500 / Remaining Rs. 37500",
                ((TextView) home.findViewById(R.id.sales_target_text)).getText().toString());
        assertEquals("TC : 2 / PC : 1 / Ratio : 50%", ((TextView) home.findViewById(R.id.tcpcp_text)).getText().toString());
        // Clears starts queued while the screen was set up, so each nextStarted below sees only
        // the start caused by its click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        home.findViewById(R.id.layout_add_beats).performClick();
        assertEquals(BeatListActivity.class.getName(), nextStarted());
        home.findViewById(R.id.layout_expense).performClick();
        assertEquals(ExpenseListActivity.class.getName(), nextStarted());
        home.findViewById(R.id.layout_report).performClick();
        assertEquals(ShowOrderActivity.class.getName(), nextStarted());
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.help));
        assertEquals(HelpPage.class.getName(), nextStarted());
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        open(HomeActivity.class);
        AppTestSupport.waitFor(() -> false, 1500);
        assertNull(ShadowDialog.getLatestDialog());

        JsonObject version;
        synchronized (server) {
            version = server.data().getAsJsonArray("app_versions").get(0).getAsJsonObject();
            version.addProperty("version_code", 4);
        }
        try {
            open(HomeActivity.class);
            assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            synchronized (server) {
                version.addProperty("version_code", 3);
            }
        }
    }

    @Test
    public void aRefusedSignInReCheckSignsOut() {
        AppTestSupport.signedIn("101", "EMP101", "0000", 1);

        HomeActivity home = open(HomeActivity.class);

        assertTrue(AppTestSupport.waitFor(home::isFinishing));
        assertFalse(AppHelper.isLoggedIn(context));
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void logoutNeedsThePinAndStartsTheUploadSync() {
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        HomeActivity home = open(HomeActivity.class);
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.log_out));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.et_password)).setText("9999");
        dialog.findViewById(R.id.bt_submit).performClick();
        assertEquals("Your password is invalid, please try again.", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_password)).setText("1234");
        dialog.findViewById(R.id.bt_submit).performClick();

        assertTrue(AppTestSupport.waitFor(home::isFinishing));
        assertFalse(AppHelper.isLoggedIn(context));
        assertEquals("101", lastRecord("logouts").get("Empid").getAsString());
        Intent sync = shadowOf(home).getNextStartedActivity();
        // Skips any other started screens until the sync screen. If no such start is queued, next
        // returns null and the loop throws.
        while (!sync.getComponent().getClassName().equals(NewSyncViewActivity.class.getName())) {
            sync = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("logout", sync.getStringExtra("action"));
    }
}
