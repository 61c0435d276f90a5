/*
 * Puts pending records into the app database through AppDatabaseHelper and starts an upload,
 * either by resuming HomeActivity or by calling SyncDataJobService.onStartJob. Each test then
 * waits until the local rows show the upload is done and reads what the server stored. Expense and
 * location rows are deleted once sent; beats, shops, orders and order lines are flagged from '0'
 * to '1'. Server data is read only under its lock, through onServer.
 */
package com.fenlaro.neckfragrances.newService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.app.HomeActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShopApiServer server;
    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Clears the shared dispatcher so Home schedules its jobs afresh in this test.
        JobSchedulerHelper.dispatcher = null;
        server = AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.93, 77.58);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        dbHelper = new AppDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    private int count(String sql) {
        return (int) DatabaseUtils.longForQuery(db, sql, null);
    }

    /**
     * Returns a deep copy of the first row in the server table whose key matches, or null if there
     * is none. Copying under the lock lets assertions read the row outside it.
     */
    private JsonObject onServer(String table, String key, String value) {
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray(table)) {
                if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    @Test
    public void homeResumeUploadsEveryPendingRecordAndMarksItSynced() throws Exception {
        File bill = new File(context.getFilesDir(), "bill_up1.jpg");
        // A four-byte bill; the server stores the upload under the expense code and keeps the same
        // four bytes.
        Files.write(bill.toPath(), new byte[]{1, 2, 3, 4});
        dbHelper.insertExpense(db, "EXP-UP1", "101", "101", System.currentTimeMillis(), "0", "2", "Lunch", 180.0,
                bill.getPath(), 12.93, 77.58, 0);
        dbHelper.insertBeat(db, "BUP1", "Up Beat", 0, 3);
        dbHelper.insertShop(db, "SUP1", "Up Shop", "1 Road", "560001", "9800000009", "", "", null, null, "BUP1",
                12.93, 77.58, "A", "1", 0);
        // CUP1 is an order with one product line. CUP2 has no lines and reaches the server with
        // reason "1".
        dbHelper.insertOrder(db, "CUP1", "xxx", "S1001", 77.58, 12.93, 10f, "0", "1", "D01", "2", 760.0, "0",
                String.valueOf(System.currentTimeMillis()));
        dbHelper.insertProductOrder(db, "CUP1", "LUP1", "1", "2", "Classic Rose 50ml", "380.00", "760.00", "0");
        dbHelper.insertOrder(db, "CUP2", "xxx", "S1002", 77.58, 12.93, 10f, "0", "0", "0", "0", 0.0, "1",
                String.valueOf(System.currentTimeMillis()));
        dbHelper.insertLocation(db, 77.58, 12.93, 7.5f);

        // Building Home is enough; its resume starts the upload of every pending table.
        Robolectric.buildActivity(HomeActivity.class).setup();

        // Expense and location rows are removed once sent, while the other tables only lose their
        // '0' flags.
        assertTrue(AppTestSupport.waitFor(() -> count("SELECT COUNT(*) FROM add_expense") == 0
                && count("SELECT COUNT(*) FROM bits WHERE bit_up_status = '0'") == 0
                && count("SELECT COUNT(*) FROM shop WHERE shop_sync_status = '0'") == 0
                && count("SELECT COUNT(*) FROM orders WHERE order_status = '0'") == 0
                && count("SELECT COUNT(*) FROM product_orders WHERE order_product_status = '0'") == 0
                && count("SELECT COUNT(*) FROM location") == 0, 60000));
        assertEquals(180.0, onServer("expenses", "expense_code", "EXP-UP1").get("em_amount").getAsDouble(), 0);
        assertEquals(4, server.uploadedImage("EXP-UP1.jpg").length);
        assertEquals("3", onServer("beats", "bit_code", "BUP1").get("town_id").getAsString());
        assertEquals("BUP1", onServer("shops", "shop_code", "SUP1").get("bit").getAsString());
        assertEquals(12.93, onServer("orders", "call_code", "CUP1").get("latitude").getAsDouble(), 0);
        assertEquals(1, onServer("orders", "call_code", "CUP1").getAsJsonArray("lines").size());
        assertEquals("1", onServer("orders", "call_code", "CUP2").get("reason").getAsString());
        assertEquals(12.93, onServer("locations", "accuracy", "7.5").get("latitude").getAsDouble(), 0);
    }

    @Test
    public void eachJobRunUploadsTheLocationsItSentAndKeepsNewerOnes() throws Exception {
        // AsyncTask work runs inline on the calling thread, and onStartJob is called directly with
        // no job parameters.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SyncDataJobService service = Robolectric.buildService(SyncDataJobService.class).create().get();
        dbHelper.insertLocation(db, 77.58, 12.93, 7.5f);

        service.onStartJob(null);
        // The short sleep separates the second insert in time from the first run, which then
        // removes only the 7.5 row and leaves the 8.5 row.
        Thread.sleep(2);
        dbHelper.insertLocation(db, 77.59, 12.94, 8.5f);
        assertTrue(AppTestSupport.waitFor(() -> onServer("locations", "accuracy", "7.5") != null
                && count("SELECT COUNT(*) FROM location WHERE loc_accuracy = 7.5") == 0));
        assertEquals(1, count("SELECT COUNT(*) FROM location"));

        // The next run sends the row that was left behind.
        service.onStartJob(null);
        assertTrue(AppTestSupport.waitFor(() -> count("SELECT COUNT(*) FROM location") == 0));
        assertEquals(12.94, onServer("locations", "accuracy", "8.5").get("latitude").getAsDouble(), 0);
    }

    @Test
    public void onlyWhatTheServerAcknowledgesIsMarkedSynced() {
        // Town 99 is one the server does not accept, so BUP9 stays unsent while BUP8 is marked
        // synced.
        dbHelper.insertBeat(db, "BUP8", "Known Town Beat", 0, 2);
        dbHelper.insertBeat(db, "BUP9", "Unknown Town Beat", 0, 99);
        // A shop can reach the server before its new beat does.
        dbHelper.insertShop(db, "SUP9", "Early Shop", "9 Road", "560009", "9800000019", "", "", null, null, "BUP9",
                12.93, 77.58, "A", "1", 0);

        Robolectric.buildActivity(HomeActivity.class).setup();

        // The shop that refers to BUP9 is still accepted and marked, so each record's flag follows
        // only the server's answer for that record.
        assertTrue(AppTestSupport.waitFor(() -> count("SELECT COUNT(*) FROM bits WHERE bit_up_status = '1'") == 1
                && count("SELECT COUNT(*) FROM shop WHERE shop_sync_status = '1'") == 1, 60000));
        assertEquals(1, count("SELECT COUNT(*) FROM bits WHERE bit_up_id = 'BUP9' AND bit_up_status = '0'"));
        assertEquals(null, onServer("beats", "bit_code", "BUP9"));
        assertEquals("BUP9", onServer("shops", "shop_code", "SUP9").get("bit").getAsString());
    }
}
