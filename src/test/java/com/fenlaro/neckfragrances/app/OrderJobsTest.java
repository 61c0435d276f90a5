/*
 * End-to-end Robolectric tests of taking orders as a signed-in employee, run on products, shops,
 * dealers and orders that a full sync pulls from the shared test server before each test. Each
 * test drives the screens the way a user would: Home, a beat, a shop, a product type, product
 * cards, the cart, the order screen, and the history and detail screens. It then checks the static
 * cart in AppState, the rows saved in the local database, and, for uploads, the server's order
 * list. The cart and other static fields are reset before the sync, and orders the server gained
 * during a test are removed afterwards. The private helpers are grouped as user steps and as
 * readers of what is shown and stored; the tall-screen qualifier keeps the list children that the
 * helpers reach through getChildAt laid out.
 */
package com.fenlaro.neckfragrances.app;

import static com.fenlaro.neckfragrances.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.AppTestSupport;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;
import com.fenlaro.neckfragrances.model.CartItem;
import com.fenlaro.neckfragrances.model.OrderDetails;
import com.fenlaro.neckfragrances.newService.NewSyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Orders as EMP101 takes them, on the products, dealers and orders a full sync brought from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderJobsTest {

    /**
     * Opened only after the sync has finished, so it reads the synced data.
     */
    private AppDatabaseHelper db;
    /**
     * Call codes of the orders the server held before this test, used afterwards to drop the
     * orders the test uploaded.
     */
    private final Set<String> serverOrdersBefore = new HashSet<>();

    @Before
    public void syncFromServer() {
        // The server data is shared with the thread that serves requests, so it is read under its
        // lock.
        synchronized (AppTestSupport.startServer()) {
            for (JsonElement e : AppTestSupport.server.data().getAsJsonArray("orders")) {
                serverOrdersBefore.add(e.getAsJsonObject().get("call_code").getAsString());
            }
        }
        AppTestSupport.preparePhone(12.9299, 77.5826);
        AppTestSupport.signedIn("101", "EMP101", "1234", 1);
        // AppState holds the cart statically; a leftover cart from another test would change every
        // count and total checked here.
        AppState.items.clear();
        AppState.count = 0;
        AppState.total = 0.00;
        AppState.selectedId = null;
        SyncLocationService.longitude = null;
        JobSchedulerHelper.dispatcher = null;
        ShowOrderProducts.searchView = null;
        // Selects the full sync for the sync service started next.
        NewSyncViewActivity.syncAction = "sync_all";
        Robolectric.buildService(NewSyncService.class).create().startCommand(0, 1);
        // The sync ends by opening the sign-in screen.
        assertTrue(AppTestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        }, 60000));
        db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** The server outlives the test: orders it took here would show in other classes' downloads and targets. */
    @After
    public void forgetTheOrdersUploadedHere() {
        synchronized (AppTestSupport.server) {
            JsonArray orders = AppTestSupport.server.data().getAsJsonArray("orders");
            // The loop walks backwards so that remove(i) never shifts an element that has not been
            // checked yet.
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (!serverOrdersBefore.contains(orders.get(i).getAsJsonObject().get("call_code").getAsString())) {
                    orders.remove(i);
                }
            }
        }
    }

    @Test
    public void orderTileStartsAnEmptyCartForTheChosenShop() {
        // A stale cart line and totals are seeded so the test can show that starting an order
        // clears them.
        AppState.items.put("1", new CartItem(0, "Classic Rose 50ml", "classic_rose.png", "1", "450", "380", "350"));
        AppState.count = 2;
        AppState.total = 760.0;

        ProductsCategoryAcivity types = startOrderFromHome();

        assertEquals(0, AppState.items.size());
        assertEquals(Integer.valueOf(0), AppState.count);
        assertEquals(0.0, AppState.total, 0.001);
        // Choosing "Sri Lakshmi Stores" sets S1001 as the selected shop.
        assertEquals("S1001", AppState.selectedId);
        assertEquals("Sri Lakshmi Stores", AppState.selectedName);
        ExpandableListView list = types.findViewById(R.id.expandableListView_Parent);
        assertEquals("PERFUME", text(list.getChildAt(0), R.id.lblListHeader));
        assertEquals("DEODORANT", text(list.getChildAt(1), R.id.lblListHeader));
        // The button label carries the cart count, here 0 after the reset.
        assertEquals("Show Order (0)", text(types.getWindow().getDecorView(), R.id.place_order));
    }

    @Test
    public void shopPageStartsAnOrderAndShowsTheShopsOrders() {
        // A recent order for S1002 is stored first, so the shop's order history has a known entry.
        String orderId = insertOrder(UUID.randomUUID().toString(), "S1002", "1", System.currentTimeMillis());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Starts made while Home was set up are cleared, so the next one followed comes from the
        // tile click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.layout_add_beats).performClick();
        Activity shops = openFirstBeat(AppTestSupport.followNextActivity());
        ViewShopActivity shop = (ViewShopActivity) openShop(shops, "Fresh Look Cosmetics");

        shop.findViewById(R.id.btn_order).performClick();
        assertTrue(AppTestSupport.followNextActivity() instanceof ProductsCategoryAcivity);
        assertEquals("S1002", AppState.selectedId);
        assertEquals("Fresh Look Cosmetics", AppState.selectedName);
        assertEquals(0, AppState.items.size());

        shop.findViewById(R.id.shop_order_history).performClick();
        ListView orders = AppTestSupport.followNextActivity().findViewById(R.id.listview_orders);
        // row gives -1 when the order id is missing, so this checks that the order is listed.
        assertTrue(row(orders, orderId) >= 0);
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            // Every listed order's getReference must be this shop's name, so orders of other shops
            // are filtered out.
            assertEquals("Fresh Look Cosmetics", ((OrderDetails) orders.getAdapter().getItem(i)).getReference());
        }
    }

    @Test
    public void typeOpensItsBrandsWithTheirProducts() throws Exception {
        // Position 1 is the DEODORANT group, as the header check in the first test shows.
        ProductListAcitivty products = openType(startOrderFromHome(), 1);

        assertEquals("Deodorant Products", products.getTitle().toString());
        RecyclerView brands = products.findViewById(R.id.my_recycler_view);
        assertEquals(2, brands.getAdapter().getItemCount());
        assertEquals("Fresh spray", text(brands.getChildAt(0), R.id.itemTitle));
        assertEquals("Active sport", text(brands.getChildAt(1), R.id.itemTitle));
        View card = card(products, 0, 0);
        assertEquals("Fresh Citrus 150ml", text(card, R.id.tvTitle));
        assertEquals("220", text(card, R.id.mrp_id));
        assertEquals("185", text(card, R.id.ptr_id));

        // The screen is rebuilt from the same intent and recreated, to check that the title and
        // brands survive recreation.
        ProductListAcitivty again = Robolectric.buildActivity(ProductListAcitivty.class, products.getIntent()).setup().recreate().get();
        assertEquals("Deodorant Products", again.getTitle().toString());
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void quantityAddsToTheCartAndTotalsFollow() {
        ProductsCategoryAcivity types = startOrderFromHome();
        ProductListAcitivty products = openType(types, 0);

        // With no quantity typed, the click is refused with a toast and the cart stays empty.
        card(products, 0, 0).findViewById(R.id.add_order).performClick();
        assertEquals("Please Enter Quantity.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.items.size());
        // 99999999999 is larger than the int maximum 2147483647, and it is refused with the same
        // toast.
        add(card(products, 0, 0), "99999999999");
        assertEquals("Please Enter Quantity.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.items.size());

        add(card(products, 0, 0), "2");
        add(card(products, 1, 0), "1");
        assertEquals("Product Added into the Order", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(3), AppState.count);
        // The first card at 2 × 380 = 760 plus the first card of the second brand at 1 × 1020
        // gives 1780, with a count of 3.
        assertEquals(2 * 380 + 1020, AppState.total, 0.001);
        assertEquals("Show Order (3)", text(products.getWindow().getDecorView(), R.id.btn_show_order));

        // Back to the types and in again: the same product adds to its line.
        products.findViewById(R.id.btn_continue).performClick();
        assertTrue(products.isFinishing());
        products = openType(types, 0);
        add(card(products, 0, 0), "3");
        // Product "1" is already in the cart with quantity 2, so adding 3 makes 5 on the same
        // line, for 5 × 380 = 1900; count 3 + 3 = 6 and total 1900 + 1020 = 2920.
        assertEquals(Integer.valueOf(5), AppState.items.get("1").getQuantity());
        assertEquals(5 * 380, AppState.items.get("1").getTotal(), 0.001);
        assertEquals(Integer.valueOf(6), AppState.count);
        assertEquals(5 * 380 + 1020, AppState.total, 0.001);
        assertEquals("Show Order (6)", text(products.getWindow().getDecorView(), R.id.btn_show_order));
    }

    @Test
    public void cartReviewSearchesChangesAndRemovesLines() {
        ProductListAcitivty products = openType(startOrderFromHome(), 0);
        // 2 × 380 + 1 × 470 gives the grand total of 1230 checked below.
        add(card(products, 0, 0), "2");
        add(card(products, 0, 1), "1");
        products.findViewById(R.id.btn_show_order).performClick();
        ShowOrderProducts cart = (ShowOrderProducts) AppTestSupport.followNextActivity();
        ListView lines = cart.findViewById(R.id.listview_product);
        Button confirm = cart.findViewById(R.id.confirm_order);

        assertEquals("Confirm (Grand Total: 1230)", confirm.getText().toString());
        // In the cart list, position 1 is the rose line here, so lines are reached by position
        // rather than by the order they were added in.
        View rose = line(lines, 1);
        assertEquals("Classic Rose 50ml", text(rose, R.id.txtProd_name));
        assertEquals("MRP : 450", text(rose, R.id.txt_price));
        assertEquals("PTR : 380", text(rose, R.id.txt_ptr));
        assertEquals("Total PTR : 760.0", text(rose, R.id.total_ptr));
        assertEquals("2", text(rose, R.id.edit_qty));

        // The cart screen keeps its SearchView in a static field; its text box is found by the
        // platform's search_src_text id.
        AutoCompleteTextView search = ShowOrderProducts.searchView.findViewById(R.id.search_src_text);
        search.setText("aqua");
        // Filtering runs in the background, so the test polls until one suggestion is left.
        assertTrue(AppTestSupport.waitFor(() -> search.getAdapter().getCount() == 1));
        assertEquals("Fresh Aqua 150ml", ((Filterable) search.getAdapter()).getFilter()
                .convertResultToString(search.getAdapter().getItem(0)).toString());
        // Clicking the suggestion puts Fresh Aqua in the cart list at position 0 with an empty
        // quantity.
        search.getAdapter().getView(0, null, null).performClick();
        View aqua = line(lines, 0);
        assertEquals("Fresh Aqua 150ml", text(aqua, R.id.txtProd_name));
        assertEquals("", text(aqua, R.id.edit_qty));

        ((EditText) aqua.findViewById(R.id.edit_qty)).setText("2");
        // The typed quantity is applied at once: count 3 + 2 = 5 and total 1230 + 2 × 185 = 1600.
        assertEquals(Integer.valueOf(5), AppState.count);
        assertEquals(1230 + 2 * 185, AppState.total, 0.001);
        ((EditText) line(lines, 2).findViewById(R.id.edit_qty)).setText("1");
        assertEquals(Integer.valueOf(4), AppState.count);
        assertEquals(380 + 470 + 370, AppState.total, 0.001);
        ((EditText) line(lines, 2).findViewById(R.id.edit_qty)).setText("99999999999");
        assertEquals(Integer.valueOf(4), AppState.count);
        assertEquals(380 + 470 + 370, AppState.total, 0.001);

        // Removing the 470 line at quantity 1 leaves count 3, total 750 and two lines.
        line(lines, 1).findViewById(R.id.remove_product).performClick();
        assertEquals(Integer.valueOf(3), AppState.count);
        assertEquals(380 + 370, AppState.total, 0.001);
        assertEquals(2, lines.getAdapter().getCount());
        // The confirm label shows the grand total without decimals.
        assertEquals("Confirm (Grand Total: 750)", confirm.getText().toString());
    }

    @Test
    public void orderThroughASubDealerIsSavedWithItsLinesAndUploaded() {
        ProductListAcitivty products = openType(startOrderFromHome(), 0);
        add(card(products, 0, 1), "3");
        OrderActivity order = checkOut(products);
        // The coordinates are the ones given to preparePhone in the setup.
        assertEquals("Lat: 12.9299 Long: 77.5826", text(order.getWindow().getDecorView(), R.id.txt_lat_long));
        assertEquals("3", text(order.getWindow().getDecorView(), R.id.tv_quantity));

        select(order, R.id.spinner_dealer, "Sri Ganesh Distributors");
        order.findViewById(R.id.btn_done).performClick();
        // This dealer has sub-dealers, so saving without choosing one is refused with a snackbar.
        assertEquals("Select Sub Dealer For Order", snackbar(order));
        select(order, R.id.spinner_sub_dealer, "Ganesh Sub Agency South");
        order.findViewById(R.id.btn_done).performClick();

        assertEquals("Order Added Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.followNextActivity() instanceof HomeActivity);
        HashMap<String, String> saved = db.getOrders().get(0);
        assertEquals("S1001", saved.get("order_shop_id"));
        assertEquals("1", saved.get("order_type"));
        assertEquals("SD02", saved.get("order_dealer_code"));
        assertEquals("3", saved.get("order_total_qty"));
        // The grand total is 3 × 470 = 1410.
        assertEquals("1410", saved.get("order_grand_total"));
        HashMap<String, String> line = db.getProductOrders(saved.get("order_id")).get(0);
        assertEquals("2", line.get("order_product_id"));
        assertEquals("3", line.get("order_product_qty"));
        assertEquals("550", line.get("order_product_mrp"));
        assertEquals("470", line.get("order_product_ptr"));
        assertEquals("430", line.get("order_product_pts"));
        // The upload runs in the background; the server stores the local order_id as call_code, so
        // the test polls for it.
        assertTrue(AppTestSupport.waitFor(() -> serverOrder(saved.get("order_id")) != null));
        assertEquals("SD02", serverOrder(saved.get("order_id")).get("dealer_code").getAsString());
    }

    @Test
    public void dealerIsRequiredAndOneWithoutSubDealersTakesTheOrder() {
        // The second brand's first deodorant at quantity 1 gives the grand total of 235 checked
        // below.
        ProductListAcitivty products = openType(startOrderFromHome(), 1);
        add(card(products, 1, 0), "1");
        OrderActivity order = checkOut(products);
        int before = db.getOrders().size();

        order.findViewById(R.id.btn_done).performClick();
        assertEquals("Select Dealer For Order", snackbar(order));
        // The refused save stores no order.
        assertEquals(before, db.getOrders().size());

        select(order, R.id.spinner_dealer, "Lakshmi Agencies");
        // This dealer has no sub-dealers, so the sub-dealer row is hidden and the dealer alone is
        // enough.
        assertEquals(View.GONE, order.findViewById(R.id.sub_dealer_layout).getVisibility());
        order.findViewById(R.id.btn_done).performClick();
        assertEquals("D02", db.getOrders().get(0).get("order_dealer_code"));
        assertEquals("235", db.getOrders().get(0).get("order_grand_total"));
    }

    @Test
    public void emptyCartNeedsAReasonAndSavesAZeroOrder() {
        // With an empty cart, place_order goes straight to the order screen, which asks for a
        // reason and hides the dealer choice.
        startOrderFromHome().findViewById(R.id.place_order).performClick();
        OrderActivity order = (OrderActivity) AppTestSupport.followNextActivity();
        assertEquals(View.VISIBLE, order.findViewById(R.id.reason_layout).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.dealer_layout).getVisibility());

        order.findViewById(R.id.btn_done).performClick();
        Spinner reasons = order.findViewById(R.id.spinner_reason);
        // The missing reason is reported as an error on the spinner's selected view, and nothing
        // is started.
        assertEquals("Please Select Reason", ((TextView) reasons.getSelectedView()).getError().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        select(order, R.id.spinner_reason, "Stock Available");
        order.findViewById(R.id.btn_done).performClick();
        assertEquals("Order Added Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.followNextActivity() instanceof HomeActivity);
        HashMap<String, String> saved = db.getOrders().get(0);
        assertEquals("0", saved.get("order_type"));
        // A reason-only order is stored with order_type "0" and the chosen reason as code "2",
        // with no product lines.
        assertEquals("2", saved.get("order_reason"));
        assertEquals("0", saved.get("order_total_qty"));
        assertEquals("0", saved.get("order_grand_total"));
        assertEquals(0, db.getProductOrders(saved.get("order_id")).size());
    }

    @Test
    public void orderWaitsForALocationFix() {
        ProductsCategoryAcivity types = startOrderFromHome();
        // The path through startOrderFromHome gives a location fix (the checkout test reads one),
        // so it is cleared again here.
        SyncLocationService.longitude = null;
        // With no fix the searching icon spins on: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        types.findViewById(R.id.place_order).performClick();
        OrderActivity order = (OrderActivity) AppTestSupport.followNextActivity();
        // Moving the clock 1100 ms lets the order screen's delayed work run before Done is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int before = db.getOrders().size();

        order.findViewById(R.id.btn_done).performClick();
        assertEquals("Wait While Getting Location", snackbar(order));
        assertEquals(before, db.getOrders().size());
    }

    @Test
    public void historyMarksARecentUnsyncedOrderDeleted() throws Exception {
        String recent = UUID.randomUUID().toString();
        // The order is inserted only after Home's upload job has read what is pending, so it stays
        // unsynced for this test.
        ListView orders = openHistory(() -> insertOrder(recent, "S1002", "1", System.currentTimeMillis())).findViewById(R.id.listview_orders);

        View row = line(orders, row(orders, recent));
        assertEquals("Fresh Look Cosmetics", text(row, R.id.shop_name));
        assertEquals("Order Code :" + recent, text(row, R.id.order_code));
        // 1520 and 4 come from the fixed values that insertOrder stores.
        assertEquals("Grand Total : 1520", text(row, R.id.grand_total));
        assertEquals("Total Qty. : 4", text(row, R.id.total_qty));
        assertTrue(text(row, R.id.order_date).startsWith("Order Date : " + AppHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.notSyncSign).getVisibility());
        // C1001 came from the server in the sync, so it carries no unsynced sign.
        assertEquals(View.GONE, line(orders, row(orders, "C1001")).findViewById(R.id.notSyncSign).getVisibility());

        row.findViewById(R.id.mMain).performLongClick();
        markAsDeleted();
        assertTrue((((TextView) row.findViewById(R.id.order_code)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Deleting keeps the row and sets its order_type to "9"; the code text is struck through.
        assertEquals("9", order(recent).get("order_type"));
    }

    @Test
    public void historyRefusesZeroOldAndSyncedOrders() throws Exception {
        String zero = UUID.randomUUID().toString(), old = UUID.randomUUID().toString();
        ListView orders = openHistory(() -> {
            insertOrder(zero, "S1001", "0", System.currentTimeMillis());
            // 2 × 86400000 ms places this order two days back.
            insertOrder(old, "S1001", "1", System.currentTimeMillis() - 2 * 86400000L);
        }).findViewById(R.id.listview_orders);

        line(orders, row(orders, zero)).findViewById(R.id.mMain).performLongClick();
        assertEquals("Could Not Delete Zero Order", ShadowToast.getTextOfLatestToast());
        line(orders, row(orders, zero)).findViewById(R.id.mMain).performClick();
        assertEquals("Zero Order Found", ShadowToast.getTextOfLatestToast());
        line(orders, row(orders, old)).findViewById(R.id.mMain).performLongClick();
        assertEquals("Sorry!!! You Can Not Modify This Order.", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        line(orders, row(orders, "C1001")).findViewById(R.id.mMain).performLongClick();
        // A synced order gets exactly one toast and no dialog.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Sorry!!! You Can Not Modify This Order.", ShadowToast.getTextOfLatestToast());
        // No alert dialog was shown at any point in this test, so none of these three orders could
        // be deleted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", order(old).get("order_type"));
        assertEquals("0", order(zero).get("order_type"));
    }

    @Test
    public void orderDetailShowsItsLinesAndMarksItDeleted() throws Exception {
        String recent = UUID.randomUUID().toString();
        Activity history = openHistory(() -> {
            insertOrder(recent, "S1002", "1", System.currentTimeMillis());
            // One line of product 5 at quantity 2 and PTR 185, giving a line total of 370.
            db.insertProductOrder(db.getWritableDatabase(), recent, UUID.randomUUID().toString(), "5", "2", "220", "185", "170", "0");
        });
        ListView orders = history.findViewById(R.id.listview_orders);

        line(orders, row(orders, recent)).findViewById(R.id.mMain).performClick();
        // The detail screen is started for a result, so the history can react when it finishes.
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        // A screen recreated (the phone turned) shows the same order.
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().recreate().get();
        ListView lines = detail.findViewById(R.id.product_list);
        assertEquals(1, lines.getAdapter().getCount());
        View line = line(lines, 0);
        assertEquals("Fresh Citrus 150ml", text(line, R.id.txtProd_name));
        assertEquals("MRP : 220", text(line, R.id.txt_price));
        assertEquals("PTR : 185", text(line, R.id.txt_ptr));
        assertEquals("Total PTR : 370", text(line, R.id.total_ptr));
        // The grand total is the stored order's 1520, not the sum of its lines (370).
        assertEquals("Grand Total (1520)", text(detail.getWindow().getDecorView(), R.id.btn_total));

        detail.findViewById(R.id.btn_delete).performClick();
        markAsDeleted();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result is handed back to the history by hand; the history then shows the row struck
        // through.
        shadowOf(history).receiveResult(open, Activity.RESULT_OK, null);
        View row = line(orders, row(orders, recent));
        assertTrue((((TextView) row.findViewById(R.id.shop_name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    // ---------------------------------------------------------------- the user's steps

    /** Home's order tile, the first beat, then its shop "Sri Lakshmi Stores". */
    private ProductsCategoryAcivity startOrderFromHome() {
        // Services that Home started are run, and earlier starts are cleared, so the tile's start
        // is the next one followed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestSupport.runStartedServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.layout_order).performClick();
        return (ProductsCategoryAcivity) openShop(openFirstBeat(AppTestSupport.followNextActivity()), "Sri Lakshmi Stores");
    }

    private static Activity openFirstBeat(Activity beats) {
        ListView list = beats.findViewById(R.id.listview_beats);
        // The click goes to the row view's own listener, not to the list's item click.
        list.getAdapter().getView(0, null, list).performClick();
        return AppTestSupport.followNextActivity();
    }

    private static Activity openShop(Activity shops, String name) {
        ListView list = shops.findViewById(R.id.listview_shops);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The shop adapter's items are plain names; if nothing matches, no item is clicked.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return AppTestSupport.followNextActivity();
    }

    private static ProductListAcitivty openType(ProductsCategoryAcivity types, int position) {
        ExpandableListView list = types.findViewById(R.id.expandableListView_Parent);
        // With the groups collapsed, a flat position is a group index.
        list.performItemClick(list.getChildAt(position), position, position);
        return (ProductListAcitivty) AppTestSupport.followNextActivity();
    }

    private static View card(ProductListAcitivty products, int brand, int product) {
        RecyclerView brands = products.findViewById(R.id.my_recycler_view);
        // Only children that are laid out can be reached, so brand and product are positions on
        // screen.
        return ((RecyclerView) brands.getChildAt(brand).findViewById(R.id.recycler_view_list)).getChildAt(product);
    }

    private static void add(View card, String quantity) {
        ((EditText) card.findViewById(R.id.edit_qty)).setText(quantity);
        card.findViewById(R.id.add_order).performClick();
    }

    /** "Show Order (n)", then the cart's confirm button: the order screen. */
    private static OrderActivity checkOut(ProductListAcitivty products) {
        products.findViewById(R.id.btn_show_order).performClick();
        AppTestSupport.followNextActivity().findViewById(R.id.confirm_order).performClick();
        return (OrderActivity) AppTestSupport.followNextActivity();
    }

    private static void select(Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(spinner.getAdapter().getItem(i))) {
                // A label that does not match leaves the selection unchanged; the idle after it
                // lets the selection listener run.
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void markAsDeleted() {
        // Confirms the latest alert dialog, then idles so the deletion and the list refresh run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's report tile; arrange runs once the upload job that Home started has read what is pending. */
    private static Activity openHistory(Runnable arrange) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this empty
        // task finishes only after the upload task queued by Home; get times out after 20 s.
        FutureTask<Void> uploadJobRead = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(uploadJobRead);
        uploadJobRead.get(20, TimeUnit.SECONDS);
        arrange.run();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.layout_report).performClick();
        return AppTestSupport.followNextActivity();
    }

    // ---------------------------------------------------------------- reading what is shown and kept

    private static View line(ListView list, int position) {
        // Builds a fresh view for the position rather than reading the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static int row(ListView orders, String orderId) {
        Adapter adapter = orders.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row's getTitle holds the order id.
            if (((OrderDetails) adapter.getItem(i)).getTitle().equals(orderId)) {
                return i;
            }
        }
        return -1;
    }

    private static String snackbar(Activity activity) {
        // A snackbar appears only after the looper runs, so one second is idled first; null means
        // none was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** An order as OrderActivity saves it, not yet uploaded. */
    private String insertOrder(String id, String shopId, String type, long time) {
        // Stored with dealer D02, quantity "4" and grand total 1520, the values the history and
        // detail tests check.
        db.insertOrder(db.getWritableDatabase(), id, "xxx", shopId, 77.59, 12.92, 12f, "0", type, "D02", "4", 1520.0, "0", String.valueOf(time));
        return id;
    }

    private HashMap<String, String> order(String id) {
        // Linear scan of all stored orders; null when the id is not found.
        for (HashMap<String, String> o : db.getOrders()) {
            if (o.get("order_id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject serverOrder(String callCode) {
        // The same lock as the setup and teardown, since the server thread may be writing orders.
        synchronized (AppTestSupport.server) {
            for (JsonElement e : AppTestSupport.server.data().getAsJsonArray("orders")) {
                if (e.getAsJsonObject().get("call_code").getAsString().equals(callCode)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
