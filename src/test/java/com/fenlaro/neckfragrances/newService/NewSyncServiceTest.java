/*
 * Runs the app's sync flow under Robolectric and checks its results. Local orders, beats and shops
 * are seeded through AppDatabaseHelper. A sync is then started from HomeActivity, from its sync
 * menu, or by opening NewSyncViewActivity with an "action" extra, and started services are run
 * through AppTestSupport. Each test then checks the local tables, the JSON the test server holds,
 * and how many times "Sync Completed" appears in the screen's info text. The tests' own inserts
 * and queries go through the one writable database held in the fields below.
 */
package com.fenlaro.neckfragrances.newService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.HomeActivity;
import com.fenlaro.neckfragrances.app.LoginActivity;
import com.fenlaro.neckfragrances.app.NewSyncViewActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewSyncServiceTest {
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms. The final 1000L makes the products long, and
     * order times below are built as "now minus" these amounts.
     */
    private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
    /**
     * JUnit builds a new instance for every test method, so each test gets its own helper and
     * database handle from these initialisers.
     */
    private final SQLiteDatabase db = dbHelper.getWritableDatabase();

    /**
     * Sync status 0 makes HomeActivity open NewSyncViewActivity. After one completed sync the app
     * is expected to move on to LoginActivity, with downloaded rows (B101, B102, C1001, S1001,
     * none inserted here) merged beside the local ones.
     */
    @Test
    public void firstSignInOfTheDaySyncsEverythingAndReturnsToSignIn() {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.93, 77.58);
        AppTestSupport.signedIn("101", "EMP101", "1234", 0);
        AppHelper.setSyncStatus(context, 0);
        dbHelper.insertBeat(db, "B701", "Hoskote Bazaar", 0, 3);
        order("C701", System.currentTimeMillis(), "0", "1");
        // C702 is already at status 1, yet it is expected on the server afterwards. This sync path
        // therefore uploads by time, not only rows still at 0.
        order("C702", System.currentTimeMillis(), "1", "2");

        Robolectric.buildActivity(HomeActivity.class).setup();
        Activity sync = AppTestSupport.followNextActivity();
        AppTestSupport.runStartedServices();

        assertTrue(sync instanceof NewSyncViewActivity);
        // Waits up to 60 s for exactly one "Sync Completed" in the info text.
        assertTrue(finished(sync, 1));
        String shown = ((TextView) sync.findViewById(R.id.info)).getText().toString();
        assertTrue(shown.contains("Downloading Products: SKU -> Done"));
        assertTrue(AppTestSupport.followNextActivity() instanceof LoginActivity);
        assertTrue(serverHas("orders", "call_code", "C702"));
        // rows() joins each row's columns with ':'. The local beats B701 and the downloaded B101
        // and B102 are all expected at status 1.
        assertEquals("[B101:1, B102:1, B701:1]", rows("SELECT bit_up_id, bit_up_status FROM bits"
                + " WHERE bit_up_id IN ('B101', 'B102', 'B701') ORDER BY 1"));
        assertEquals("[C1001:1, C701:1, C702:1]", rows("SELECT order_id, order_status FROM orders"
                + " WHERE order_id IN ('C1001', 'C701', 'C702') ORDER BY 1"));
        // Each local order carries one line whose random id is "L-" plus the call id and whose
        // product id is the one passed to order().
        assertEquals("[C1001:L1001-1:1, C1001:L1001-2:3, C701:L-C701:1, C702:L-C702:2]", rows("SELECT order_pv_id,"
                + " order_random_id, order_product_id FROM product_orders WHERE order_pv_id IN ('C1001', 'C701', 'C702') ORDER BY 1, 2"));
        assertEquals("[S1001:B101, S1004:B102]", rows("SELECT shop_id, shop_bit_id FROM shop WHERE shop_id IN ('S1001', 'S1004')"));
        // A single row of three counts: product, dealer and order_reason, in that order.
        assertEquals("[8:4:3]", rows("SELECT (SELECT count(*) FROM product), (SELECT count(*) FROM dealer),"
                + " (SELECT count(*) FROM order_reason)"));
        assertTrue(AppHelper.getSalesTarget(context).startsWith("50000-"));
    }

    /**
     * After destroy the screen must no longer react to "ProgressUpdate" broadcasts.
     * sendBroadcastSync delivers on this thread before returning, so the text can be compared
     * straight away.
     */
    @Test
    public void aClosedSyncScreenTakesNoMoreProgress() {
        ActivityController<NewSyncViewActivity> screen = Robolectric.buildActivity(NewSyncViewActivity.class,
                new Intent().putExtra("action", "today")).setup();
        TextView info = screen.get().findViewById(R.id.info);
        String shown = info.getText().toString();

        screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ProgressUpdate").putExtra("json", "late"));

        assertEquals(shown, info.getText().toString());
    }

    /**
     * Picks position 2 in the period dialog. The expected result fits a window that holds an order
     * 5 days old but not one 9 days old, like "sevenday" in eachActionSelectsItsRecords.
     */
    @Test
    public void syncMenuPeriodUploadsThatPeriodsOrdersOnly() {
        AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.93, 77.58);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        order("C711", System.currentTimeMillis() - 5 * DAY, "1", "4");
        order("C712", System.currentTimeMillis() - 9 * DAY, "1", "5");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.sync_data));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Activity sync = AppTestSupport.followNextActivity();
        AppTestSupport.runStartedServices();

        assertTrue(finished(sync, 1));
        assertTrue(serverHas("orders", "call_code", "C711"));
        assertFalse(serverHas("orders", "call_code", "C712"));
    }

    /**
     * Each period list takes orders by age, whatever their status: 2 h is today; 30 h is added by
     * yesterday; 6 d by sevenday; 14 d by fifteenday; 29 d by month. C6 at 40 days shows up only
     * in pendingSyncJson. Beat B2 (status 0) is in every list, B1 (status 1) only in
     * pendingSyncJson, and unsyncedDataJson keeps just the status-0 rows C2 and B2.
     */
    @Test
    public void eachActionSelectsItsRecords() throws Exception {
        AppHelper.setId(context, "101");
        long now = System.currentTimeMillis();
        order("C1", now - 2 * HOUR, "1", "1");
        order("C2", now - 30 * HOUR, "0", "1");
        order("C3", now - 6 * DAY, "1", "1");
        order("C4", now - 14 * DAY, "1", "1");
        order("C5", now - 29 * DAY, "1", "1");
        order("C6", now - 40 * DAY, "1", "1");
        dbHelper.insertBeat(db, "B1", "Old Road", 1, 1);
        dbHelper.insertBeat(db, "B2", "New Road", 0, 1);

        assertEquals("[C1, B2]", codes(dbHelper.getOrdersByPeriodJson(context, "today")));
        assertEquals("[C1, C2, B2]", codes(dbHelper.getOrdersByPeriodJson(context, "yesterday")));
        assertEquals("[C1, C2, C3, B2]", codes(dbHelper.getOrdersByPeriodJson(context, "sevenday")));
        assertEquals("[C1, C2, C3, C4, B2]", codes(dbHelper.getOrdersByPeriodJson(context, "fifteenday")));
        assertEquals("[C1, C2, C3, C4, C5, B2]", codes(dbHelper.getOrdersByPeriodJson(context, "month")));
        assertEquals("[C1, C2, C3, C4, C5, C6, B1, B2]", codes(dbHelper.pendingSyncJson(context)));
        assertEquals("[C2, B2]", codes(dbHelper.unsyncedDataJson(context)));
    }

    /**
     * Rows the server accepts flip to status 1. B729 and C729 carry 99 where the others carry 3
     * and 2, and they are expected to stay at 0. C722, already at 1, is not sent at all on logout.
     */
    @Test
    public void logoutSyncMarksWhatTheServerTookAndKeepsWhatItRefused() {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        dbHelper.insertBeat(db, "B721", "Hoskote Circle", 0, 3);
        dbHelper.insertBeat(db, "B729", "Nowhere Lane", 0, 99);
        dbHelper.insertShop(db, "S721", "Circle Stores", "Circle Road", "562114", "9800000721", "", "",
                null, null, "B721", 13.07, 77.79, "A", "1", 0);
        order("C721", System.currentTimeMillis(), "0", "2");
        order("C729", System.currentTimeMillis(), "0", "99");
        order("C722", System.currentTimeMillis(), "1", "2");

        Intent intent = new Intent(context, NewSyncViewActivity.class).putExtra("action", "logout");
        Activity sync = Robolectric.buildActivity(NewSyncViewActivity.class, intent).setup().get();
        AppTestSupport.runStartedServices();

        assertTrue(finished(sync, 1));
        assertEquals("[B721:1, B729:0]", rows("SELECT bit_up_id, bit_up_status FROM bits WHERE bit_up_id LIKE 'B72%'"));
        assertEquals("[S721:B721:1]", rows("SELECT shop_id, shop_bit_id, shop_sync_status FROM shop WHERE shop_id = 'S721'"));
        assertEquals("[C721:1, C722:1, C729:0]", rows("SELECT order_id, order_status FROM orders WHERE order_id LIKE 'C72%' ORDER BY 1"));
        // Product lines follow their order's status, since order() gives both the same status.
        assertEquals("[C721:1, C722:1, C729:0]", rows("SELECT order_pv_id, order_product_status FROM product_orders WHERE order_pv_id LIKE 'C72%' ORDER BY 1"));
        assertFalse(serverHas("orders", "call_code", "C722"));
        assertTrue(AppTestSupport.followNextActivity() instanceof LoginActivity);
    }

    /**
     * Only the location inserted after the sync started should survive. The 2 ms sleep puts that
     * insert at a later moment than everything before it.
     */
    @Test
    public void aLocationSavedDuringTheSyncIsKeptForTheNextOne() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        dbHelper.insertLocation(db, 77.58, 12.93, 7.5f);
        Intent intent = new Intent(context, NewSyncViewActivity.class).putExtra("action", "today");
        Activity sync = Robolectric.buildActivity(NewSyncViewActivity.class, intent).setup().get();
        AppTestSupport.runStartedServices();
        Thread.sleep(2);
        dbHelper.insertLocation(db, 77.59, 12.94, 8.5f);

        assertTrue(finished(sync, 1));
        assertEquals("[8.5]", rows("SELECT loc_accuracy FROM location"));
    }

    /**
     * Two startCommand calls on one service instance, with start ids 1 and 2, must each finish,
     * giving two "Sync Completed" markers.
     */
    @Test
    public void aSecondSyncStartedWhileTheFirstRunsAlsoRuns() {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        Intent intent = new Intent(context, NewSyncViewActivity.class).putExtra("action", "today");
        Activity sync = Robolectric.buildActivity(NewSyncViewActivity.class, intent).setup().get();

        ServiceController<NewSyncService> service = Robolectric.buildService(NewSyncService.class).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);

        assertTrue(finished(sync, 2));
    }

    /**
     * The -1 limit keeps trailing empty parts, so parts minus one is the number of markers. "x
     * Sync Completed" splits to ["x ", ""], giving 1; without the limit it would give 0. The count
     * must equal times exactly.
     */
    private boolean finished(Activity sync, int times) {
        TextView info = sync.findViewById(R.id.info);
        return AppTestSupport.waitFor(() -> info.getText().toString().split("Sync Completed", -1).length - 1 == times, 60000);
    }

    /**
     * Every order goes to shop S1001 at 450.0. Its single product line gets "L-" plus the call id
     * and the same status, and the time is stored as a string of epoch millis.
     */
    private void order(String callId, long time, String status, String productId) {
        dbHelper.insertOrder(db, callId, "", "S1001", 77.58, 12.93, 10f, status, "1", "D01", "1",
                450.0, "0", String.valueOf(time));
        dbHelper.insertProductOrder(db, callId, "L-" + callId, productId, "1", "450.00", "380.00", "380.00", status);
    }

    /**
     * Each row becomes its columns read as strings and joined by ':', and List.toString wraps them
     * as "[a:b, c:d]". Order follows the SQL.
     */
    private String rows(String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append(":").append(c.getString(i));
            out.add(row.toString());
        }
        c.close();
        return out.toString();
    }

    /**
     * Order records are keyed by call_id and beat records by bit_code. optString returns "" when
     * both are absent.
     */
    private static String codes(JSONArray records) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            out.add(r.optString("call_id", r.optString("bit_code")));
        }
        return out.toString();
    }

    /**
     * Matches the literal text "key":"value" inside the table's JSON, so only string-valued fields
     * can match. The read holds the lock on AppTestSupport.server.
     */
    private static boolean serverHas(String table, String key, String value) {
        synchronized (AppTestSupport.server) {
            return AppTestSupport.server.data().get(table).toString().contains("\"" + key + "\":\"" + value + "\"");
        }
    }
}
