/*
 * Opens the ShowSync screen under Robolectric and reads each row's label and state from the view
 * tree. Tests wait until no row is busy, then check the row states, the local sync flags and
 * counts, and the text of the server's data. Rows are found by shape rather than by id, so
 * collect() depends on the three-child layout: label, progress view, status icon.
 */
package com.fenlaro.neckfragrances.newService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
    private final SQLiteDatabase db = dbHelper.getWritableDatabase();

    /**
     * Seeds one of each uploadable record, including an expense whose bill is a file on disk.
     * Afterwards every row must end done in this order, local rows must flip to 1, and the expense
     * must be removed. The server must hold the bill named after the expense id.
     */
    @Test
    public void syncScreenUploadsPendingRecordsAndDownloadsEachOnItsOwnLine() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        dbHelper.insertBeat(db, "B731", "Maddur Road", 0, 7);
        dbHelper.insertShop(db, "S731", "Maddur Scents", "Station Road", "571428", "9800000731", "", "",
                null, null, "B731", 12.58, 77.04, "B", "2", 0);
        dbHelper.insertOrder(db, "C731", "", "S731", 77.04, 12.58, 9f, "0", "1", "D02", "1",
                380.0, "0", String.valueOf(System.currentTimeMillis()));
        dbHelper.insertProductOrder(db, "C731", "L731-1", "1", "1", "450.00", "380.00", "380.00", "0");
        dbHelper.insertLocation(db, 77.04, 12.58, 8f);
        File bill = new File(context.getFilesDir(), "bill_731.png");
        Files.write(bill.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        dbHelper.insertExpense(db, "EXP-731", "", "101", System.currentTimeMillis(), "0", "2", "Lunch at Maddur",
                250.0, bill.getAbsolutePath(), 12.58, 77.04, 0);

        // The decor view covers the whole window, so collect() can reach every row.
        View screen = Robolectric.buildActivity(ShowSync.class).setup().get().getWindow().getDecorView();
        Thread.sleep(2);
        // Inserted after the screen starts, this location (accuracy 6) is the only one expected to
        // remain.
        dbHelper.insertLocation(db, 77.05, 12.59, 6f);

        assertTrue(AppTestSupport.waitFor(() -> !lines(screen).contains("busy"), 60000));
        // Upload rows come first, then the download rows. That is why Beats, Retailers and Orders
        // each appear twice.
        assertEquals("[Orders done, Locations done, Retailers done, Beats done, Expenses done, States done, "
                + "Headquarters done, Districts done, Towns done, Product Types done, Brands done, Products done, "
                + "Shop Categories done, No Order Reasons done, Dealers done, Beats done, Retailers done, Orders done, "
                + "Order Details done, Expense Types done, Help Tickets done]", lines(screen));
        assertEquals("1", value("SELECT bit_up_status FROM bits WHERE bit_up_id = 'B731'"));
        assertEquals("1", value("SELECT shop_sync_status FROM shop WHERE shop_id = 'S731'"));
        assertEquals("1", value("SELECT order_status FROM orders WHERE order_id = 'C731'"));
        assertEquals("1", value("SELECT order_product_status FROM product_orders WHERE order_random_id = 'L731-1'"));
        assertEquals("6", value("SELECT group_concat(loc_accuracy) FROM location"));
        assertEquals("0", value("SELECT count(*) FROM add_expense"));
        assertEquals("4", value("SELECT count(*) FROM dealer"));
        assertEquals("8", value("SELECT count(*) FROM product"));
        assertEquals("B101", value("SELECT shop_bit_id FROM shop WHERE shop_id = 'S1001'"));
        String held = AppTestSupport.server.data().toString();
        assertTrue(held.contains("\"bit_code\":\"B731\"") && held.contains("\"shop_code\":\"S731\"")
                && held.contains("\"call_code\":\"C731\"") && held.contains("\"bill_image\":\"EXP-731.png\""));
    }

    /**
     * With nothing seeded, the upload rows still have to finish as done rather than stay busy.
     */
    @Test
    public void withNothingPendingEveryUploadLineEndsDone() {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);

        View screen = Robolectric.buildActivity(ShowSync.class).setup().get().getWindow().getDecorView();

        assertTrue(AppTestSupport.waitFor(() -> !lines(screen).contains("busy"), 60000));
        assertTrue(lines(screen).startsWith("[Orders done, Locations done, Retailers done, Beats done, Expenses done, States done"));
    }

    /**
     * Only the Help Tickets row is checked. The wait ends as soon as it shows error.
     */
    @Test
    public void anEmployeeTheServerDoesNotKnowSeesTheTicketsLineFail() {
        AppTestSupport.startServer();
        AppTestSupport.signedIn("999", "EMP999", "1234", 1);

        View screen = Robolectric.buildActivity(ShowSync.class).setup().get().getWindow().getDecorView();

        assertTrue(AppTestSupport.waitFor(() -> lines(screen).contains("Help Tickets error"), 60000));
    }

    /** Each row of the screen as its label and state: busy while its progress bar shows, else done or error. */
    private static String lines(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, List<String> out) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        // A ViewGroup with three children, a TextView first and an ImageView third, counts as one
        // row, and its children are not searched further.
        if (group.getChildCount() == 3 && group.getChildAt(2) instanceof ImageView && group.getChildAt(0) instanceof TextView) {
            ImageView icon = (ImageView) group.getChildAt(2);
            // Busy while the middle child is visible or the icon is hidden. Otherwise the state is
            // done if the icon came from ic_done, else error.
            String state = group.getChildAt(1).getVisibility() == View.VISIBLE || icon.getVisibility() != View.VISIBLE ? "busy"
                    : shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_done ? "done" : "error";
            out.add(((TextView) group.getChildAt(0)).getText() + " " + state);
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            collect(group.getChildAt(i), out);
        }
    }

    /**
     * Returns the first column of the first row, so the queries used here return one row.
     */
    private String value(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }
}
