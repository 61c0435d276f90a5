/*
 * Robolectric tests of the expense screens. The month list shows pending and approved totals and
 * can be filtered by month and year. The add screen needs a location fix, a bill photo and field
 * checks, then either uploads or saves locally. The detail page shows a bill link and a delete
 * button. setUp starts ShopApiServer, fixes the phone's location, signs in, copies the server's
 * expense types into the local table and empties FileProvider's static cache. Tests compare screen
 * text with the server's data, read through server.data(), and with the local rows for this month
 * from localThisMonth.
 */
package com.fenlaro.neckfragrances.app;

import static com.fenlaro.neckfragrances.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.ExpenseAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.ProductDetails;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopApiServer;

/** Issue 11: the month's expenses, adding one with its bill photo, and an expense's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // Robolectric's Java bitmaps, the same on every platform
public class ExpenseJobsTest {
    /**
     * Handle on the running server. It lets tests read and count the expenses and uploaded images
     * it holds.
     */
    private ShopApiServer server;
    private AppDatabaseHelper dbHelper;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.preparePhone(12.9716, 77.5946);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        JobSchedulerHelper.dispatcher = null;
        // What the full sync leaves: the server's expense types in the local table.
        dbHelper = new AppDatabaseHelper(app);
        // Each server type's id and name become one local row. Spinner positions in the add screen
        // come from this table.
        for (JsonElement t : server.data().getAsJsonArray("expense_types")) {
            dbHelper.insertExpenseType(dbHelper.getWritableDatabase(), t.getAsJsonObject().get("expense_type_id").getAsInt(),
                    t.getAsJsonObject().get("expense_type_name").getAsString());
        }
        // FileProvider keeps each authority's folders in a static cache, and each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is made accessible and read with a null
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private ExpenseListActivity openExpenses() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layout_expense).performClick();
        // The test waits for the progress bar to disappear, which marks the list's load as done.
        ExpenseListActivity list = (ExpenseListActivity) AppTestSupport.followNextActivity();
        assertTrue(AppTestSupport.waitFor(() -> list.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        return list;
    }

    /**
     * Opens the filter sheet through the options menu, picks a month and a year, and submits. The
     * month is a spinner position, 2 for March as the 2024-03 rows show. The year position is the
     * current year minus the wanted year, so in 2025 "2024" is position 1.
     */
    private void filter(ExpenseListActivity list, int month, String year) {
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onOptionsItemSelected(menu.findItem(R.id.menu_filter));
        AppTestSupport.waitFor(() -> true);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((Spinner) sheet.findViewById(R.id.sp_month)).setSelection(month);
        Spinner years = sheet.findViewById(R.id.sp_year);
        years.setSelection(Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(year));
        AppTestSupport.waitFor(() -> true);
        sheet.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppTestSupport.waitFor(() -> list.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
    }

    /**
     * Gives the laid-out child's date, type and status joined by spaces. Only rows the
     * RecyclerView has laid out exist as children.
     */
    private static String row(RecyclerView rv, int i) {
        View row = rv.getChildAt(i);
        return text(row, R.id.tv_date) + " " + text(row, R.id.tv_exp_type) + " " + text(row, R.id.tv_status);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the screens take their offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static AddExpenseActivity openAdd() {
        AddExpenseActivity add = Robolectric.buildActivity(AddExpenseActivity.class).setup().get();
        // The test waits until the location text changes from "Finding Location...", whether a fix
        // came or not.
        AppTestSupport.waitFor(() -> !text(add, R.id.location_text).equals("Finding Location..."));
        return add;
    }

    /**
     * The type is a spinner position. Position 0 left in place is refused with "Select Expense
     * Type".
     */
    private static void fill(AddExpenseActivity add, int type, String detail, String amount) {
        ((Spinner) add.findViewById(R.id.sp_exp_type)).setSelection(type);
        ((TextView) add.findViewById(R.id.et_exp_detail)).setText(detail);
        ((TextView) add.findViewById(R.id.et_amount)).setText(amount);
        AppTestSupport.waitFor(() -> true);
    }

    /** Taps the camera icon, and the camera app writes a photo to the screen's FileProvider address. */
    private static void takeBill(AddExpenseActivity add) throws Exception {
        // The camera icon starts a capture for result. The output URI must use the app's
        // FileProvider authority.
        add.findViewById(R.id.iv_bill).performClick();
        Intent shot = shadowOf(add).getNextStartedActivityForResult().intent;
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fenlaro.neckfragrances.provider", out.getAuthority());
        // The file is named by the URI's last path segment in the external pictures folder, where
        // the provider is expected to resolve it.
        writePhoto(new File(add.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // The result carries no data, because the photo goes to EXTRA_OUTPUT and not into the
        // result.
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** What the camera app writes where it was asked to. */
    private static void writePhoto(File photo) throws Exception {
        try (OutputStream os = new FileOutputStream(photo)) {
            // A blank 1600 by 1200 bitmap is saved as JPEG at quality 90, a real image file for
            // the screen to read.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private List<ProductDetails> localThisMonth() {
        Calendar now = Calendar.getInstance();
        // The month is 1-based and zero-padded, so March gives "03".
        return dbHelper.getExpensesForMonth(String.format("%02d", now.get(Calendar.MONTH) + 1), String.valueOf(now.get(Calendar.YEAR)));
    }

    /**
     * Returns the last server expense with this exact detail, or null when none has it.
     */
    private JsonObject serverExpense(String detail) {
        JsonObject found = null;
        for (JsonElement e : server.data().getAsJsonArray("expenses")) {
            if (e.getAsJsonObject().get("em_expense_detail").getAsString().equals(detail)) found = e.getAsJsonObject();
        }
        return found;
    }

    @Test
    public void monthsExpensesFromServerWithTotalsAndFilter() {
        ExpenseListActivity list = openExpenses();
        RecyclerView rv = list.findViewById(R.id.rv_expense);

        filter(list, 2, "2024");

        // March 2024 on the server holds three expenses: pending, rejected and approved.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("2024-03-05 Travel Pending", row(rv, 0));
        assertEquals("2024-03-12 Food Rejected", row(rv, 1));
        assertEquals("2024-03-20 Lodging Approved", row(rv, 2));
        // Pending sums the claimed amounts of pending rows, approved the approved amounts of approved rows.
        assertEquals("Pending : Rs. 350.0", text(list, R.id.btn_pending));
        assertEquals("Approved : Rs. 1500.0", text(list, R.id.btn_approved));
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());

        // February 2024 has no expenses. The list is replaced by the empty text and both totals
        // drop to 0.
        filter(list, 1, "2024");

        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals("Pending : Rs. 0.0", text(list, R.id.btn_pending));
        assertEquals("Approved : Rs. 0.0", text(list, R.id.btn_approved));
    }

    @Test
    public void addExpenseOnlineSendsItWithTheBillPhoto() throws Exception {
        ExpenseListActivity list = openExpenses();
        list.findViewById(R.id.btn_add).performClick();
        AddExpenseActivity add = (AddExpenseActivity) AppTestSupport.followNextActivity();
        assertTrue(AppTestSupport.waitFor(() -> text(add, R.id.location_text).startsWith("Lat: 12.9716 Long: 77.5946")));
        fill(add, 1, "Auto to Jayanagar", "120.5");
        takeBill(add);

        add.findViewById(R.id.btn_submit).performClick();

        assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        assertEquals("Expense added successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JsonObject kept = serverExpense("Auto to Jayanagar");
        // Spinner position 1 is sent as type id "1", and the new expense waits on the server with
        // status "0".
        assertEquals("1", kept.get("em_expense_type").getAsString());
        assertEquals("120.5", kept.get("em_amount").getAsString());
        assertEquals("12.9716", kept.get("em_lat").getAsString());
        assertEquals("0", kept.get("em_expense_status").getAsString());
        // The bytes the server stored for the bill equal the screen's imageFile, so the uploaded
        // image is that file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(add.imageFile.toPath()),
                server.uploadedImage(kept.get("bill_image").getAsString())));
        // An expense the server accepts is not stored locally.
        assertEquals(0, localThisMonth().size());

        // Confirming the success dialog closes the add screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> true);
        assertTrue(add.isFinishing());
    }

    @Test
    public void billPhotoTakenAcrossARecreationIsKept() throws Exception {
        ActivityController<AddExpenseActivity> screen = Robolectric.buildActivity(AddExpenseActivity.class).setup();
        screen.get().findViewById(R.id.iv_bill).performClick();
        // The output URI is taken before recreation, so the photo lands where the first instance
        // asked.
        Uri out = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());

        AddExpenseActivity add = screen.recreate().get();
        writePhoto(photo);
        // The result is handed straight to the recreated instance with request code 1.
        add.onActivityResult(1, Activity.RESULT_OK, null);

        // The kept file is expected under the cache's images folder with the photo's name, so the
        // recreated screen still knows which photo was taken.
        assertEquals(new File(app.getCacheDir(), "images/" + photo.getName()), add.imageFile);
    }

    @Test
    public void locationTurnedOnFromTheExpenseScreenGivesItsFix() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the screen asks for it by starting an activity for result with request
        // code 1000.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AddExpenseActivity add = Robolectric.buildActivity(AddExpenseActivity.class).setup().get();
        AppTestSupport.waitFor(() -> true);
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(1000, asked.requestCode);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The RESULT_OK answer arrives after GPS is on, and the fix given next must then reach the
        // location text.
        shadowOf(add).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.giveLocation(12.9352, 77.6245, 9f);

        assertTrue(AppTestSupport.waitFor(() -> text(add, R.id.location_text).contains("12.9352")));
    }

    @Test
    public void aStatusWithoutANameLeavesARecycledRowBlank() {
        // ProductDetails fields carry expense data here: weight is the time, model the type and
        // description the status.
        ProductDetails approved = new ProductDetails();
        approved.setWeight(String.valueOf(System.currentTimeMillis()));
        approved.setModel("2");
        approved.setDescription("3");
        ProductDetails other = new ProductDetails();
        other.setWeight(approved.getWeight());
        other.setModel("2");
        other.setDescription("1");
        ExpenseAdapter adapter = new ExpenseAdapter(app, java.util.Arrays.asList(approved, other));
        ExpenseAdapter.ExpenseHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(app), 0);

        // One holder is bound twice. Status "3" shows Approved.
        adapter.onBindViewHolder(row, 0);
        assertEquals("Approved", text(row.itemView, R.id.tv_status));
        adapter.onBindViewHolder(row, 1);
        // Status "1" has no name and must leave the text empty, not keep the text from the earlier
        // bind.
        assertEquals("", text(row.itemView, R.id.tv_status));
    }

    @Test
    public void expensePageShowsFieldsAndOpensTheServersBill() throws Exception {
        ExpenseListActivity list = openExpenses();
        filter(list, 2, "2024");
        ((RecyclerView) list.findViewById(R.id.rv_expense)).getChildAt(2).performClick();
        ExpenseDetailActivity detail = (ExpenseDetailActivity) AppTestSupport.followNextActivity();

        assertEquals("2024-03-20", text(detail, R.id.tv_exp_date));
        assertEquals("Lodging", text(detail, R.id.tv_exp_type));
        assertEquals("Hotel stay at Mysuru", text(detail, R.id.tv_exp_detail));
        assertEquals("Rs. 1800.00", text(detail, R.id.tv_exp_amount));
        assertEquals("Rs. 1500.00", text(detail, R.id.tv_exp_apr_amount));
        assertEquals("Approved", text(detail, R.id.tv_exp_status));
        // An approved expense has no delete button.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_delete).getVisibility());

        // The bill button loads the bill's address from the server and then opens it in a viewer.
        detail.findViewById(R.id.btn_bill).performClick();
        assertTrue(AppTestSupport.waitFor(() -> detail.findViewById(R.id.progress_bar).getVisibility() == View.GONE));

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop-api.example/images/expense_images/bill_3.png", view.getDataString());
    }

    @Test
    public void expenseNotYetUploadedCanBeDeleted() {
        offline();
        // The expense is stored only locally, for this month, with 0 as the last argument and
        // status "0".
        dbHelper.insertExpense(dbHelper.getWritableDatabase(), "EXP-LOCAL-1", "0", "101", System.currentTimeMillis(), "0",
                "2", "Tea with shop owner", 45.0, "/tmp/bill.jpg", 12.97, 77.59, 0);
        ExpenseListActivity list = openExpenses();
        ((RecyclerView) list.findViewById(R.id.rv_expense)).getChildAt(0).performClick();
        ExpenseDetailActivity detail = (ExpenseDetailActivity) AppTestSupport.followNextActivity();
        assertEquals("Pending", text(detail, R.id.tv_exp_status));
        assertEquals("Food", text(detail, R.id.tv_exp_type));
        // A pending expense hides the approved-amount row.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_approv_amt).getVisibility());

        detail.findViewById(R.id.btn_delete).performClick();

        assertEquals("Expense successfully deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Deleting removes the local row.
        assertEquals(0, localThisMonth().size());
        detail.findViewById(R.id.btn_bill).performClick();
        // Offline, the bill button answers only with a toast.
        assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addChecksRefuseEachMissingPiece() throws Exception {
        // With location denied, the screen never gets a fix, so every field check runs before the
        // location check is reached.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AddExpenseActivity add = openAdd();
        View submit = add.findViewById(R.id.btn_submit);
        AppTestSupport.waitFor(() -> true);

        submit.performClick();
        // The checks run in order: type, detail, amount, location, then bill photo.
        assertEquals("Select Expense Type", ShadowToast.getTextOfLatestToast());
        fill(add, 2, "", "");
        submit.performClick();
        assertEquals("Please Enter Detail", ((TextView) add.findViewById(R.id.et_exp_detail)).getError().toString());
        fill(add, 2, "Dinner", "");
        submit.performClick();
        assertEquals("Please Enter amount", ((TextView) add.findViewById(R.id.et_amount)).getError().toString());
        ((TextView) add.findViewById(R.id.et_amount)).setError(null);
        // A lone "." is refused as a missing amount.
        fill(add, 2, "Dinner", ".");
        submit.performClick();
        assertEquals("Please Enter amount", ((TextView) add.findViewById(R.id.et_amount)).getError().toString());
        fill(add, 2, "Dinner", "300");
        submit.performClick();
        AppTestSupport.waitFor(() -> true);
        assertEquals("Wait While Getting Location", text(add.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));

        AppTestSupport.preparePhone(12.9716, 77.5946);
        // With the location allowed again, the located screen's only missing piece is the bill
        // photo.
        AddExpenseActivity located = openAdd();
        fill(located, 2, "Dinner", "300");
        located.findViewById(R.id.btn_submit).performClick();
        assertEquals("Select bill image", ShadowToast.getTextOfLatestToast());
        // Nothing refused is stored locally.
        assertEquals(0, localThisMonth().size());
        assertTrue(!located.isFinishing());
    }

    @Test
    public void offlineOrRefusedExpenseIsSavedForTheBackgroundUpload() throws Exception {
        // The server's expense count is kept so the offline save can be shown not to reach it.
        int onServer = server.data().getAsJsonArray("expenses").size();
        // A type the server no longer has: it refuses the expense.
        dbHelper.insertExpenseType(dbHelper.getWritableDatabase(), 9, "Parking");
        AddExpenseActivity refused = openAdd();
        // Position 4 is expected to hold the Parking type inserted above with id 9.
        fill(refused, 4, "Parking at market", "30");
        takeBill(refused);

        refused.findViewById(R.id.btn_submit).performClick();

        assertTrue(AppTestSupport.waitFor(refused::isFinishing));
        // The server refuses the expense, and the screen stores it locally and closes.
        assertEquals("9", localThisMonth().get(0).getModel());

        offline();
        AddExpenseActivity away = openAdd();
        fill(away, 1, "Bus to Hoskote", "75.5");
        takeBill(away);

        away.findViewById(R.id.btn_submit).performClick();

        assertTrue(away.isFinishing());
        List<ProductDetails> saved = localThisMonth();
        assertEquals(2, saved.size());
        // The two local rows are told apart by detail, kept in the color field.
        ProductDetails row = saved.get(0).getColor().equals("Bus to Hoskote") ? saved.get(0) : saved.get(1);
        assertEquals("1", row.getModel());
        // The amount is kept as text in the size field, 75.5 here.
        assertEquals(75.5, Double.parseDouble(row.getSize()), 0);
        assertEquals("0", row.getDescription());
        assertEquals(onServer, server.data().getAsJsonArray("expenses").size());
        // Both saved rows are waiting for upload, so the unsynced JSON is not null.
        assertTrue(dbHelper.unsyncedExpenseJson(app) != null);
    }

    @Test
    public void offlineMonthTotalsComeFromWaitingExpenses() {
        offline();
        long now = System.currentTimeMillis();
        dbHelper.insertExpense(dbHelper.getWritableDatabase(), "EXP-L1", "0", "101", now, "0", "1", "Bus", 100.0, "/tmp/a.jpg", 0, 0, 0);
        dbHelper.insertExpense(dbHelper.getWritableDatabase(), "EXP-L2", "0", "101", now, "0", "2", "Lunch", 50.5, "/tmp/b.jpg", 0, 0, 0);
        // The third expense is dated 40 days back, more than any month's length, so it falls
        // outside the current month.
        dbHelper.insertExpense(dbHelper.getWritableDatabase(), "EXP-L3", "0", "101", now - 40L * 24 * 3600 * 1000, "0", "3", "Hotel", 900.0, "/tmp/c.jpg", 0, 0, 0);

        ExpenseListActivity list = openExpenses();

        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_expense)).getAdapter().getItemCount());
        // Offline, the totals come from the local rows of this month: 100 plus 50.5 gives 150.5
        // pending. Waiting rows add nothing to the approved total.
        assertEquals("Pending : Rs. 150.5", text(list, R.id.btn_pending));
        assertEquals("Approved : Rs. 0.0", text(list, R.id.btn_approved));

        // January 2000 holds no local expense, so the list is empty and the pending total drops to
        // 0.
        filter(list, 0, "2000");

        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("Pending : Rs. 0.0", text(list, R.id.btn_pending));
    }
}
