/*
 * Builds OrderDetails rows from raw database maps into the one list that the OrderAdapter was
 * given in onCreate. reloadOrders runs once at creation, and again only on the delete result.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.OrderAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.model.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The order history: every order, or with the extra "shop_id" the latest orders of that shop. A detail
 * screen that marks an order deleted answers request 111 with RESULT_OK, and the list reloads.
 */
public class ShowOrderActivity extends AppCompatActivity {

    private AppDatabaseHelper dbHelper;
    private List<OrderDetails> orders;
    private OrderAdapter adapter;
    private String shopId;

    /**
     * Clears and refills the list in place, then notifies the adapter.
     */
    private void reloadOrders() {
        orders.clear();
        // shopId is null when the screen was opened without the extra.
        ArrayList<HashMap<String, String>> rows = shopId == null ? dbHelper.getOrders() : dbHelper.getRecentOrdersForShop(shopId);
        for (HashMap<String, String> row : rows) {
            // Each order needs one shop lookup. An order whose shop row is gone gets an empty shop
            // name instead of failing.
            ArrayList<HashMap<String, String>> shop = dbHelper.getShopById(row.get("order_shop_id"));
            String shopName = shop.isEmpty() ? "" : shop.get(0).get("shop_name");
            // Arguments follow the OrderDetails constructor: id, shop name, date, grand total,
            // quantity, type and status. order_time must parse as a long, or this throws
            // NumberFormatException.
            orders.add(new OrderDetails(row.get("order_id"), shopName,
                    AppHelper.formatDate(Long.parseLong(row.get("order_time")), "yyyy-MM-dd HH:mm"),
                    row.get("order_grand_total"), row.get("order_total_qty"), row.get("order_type"), row.get("order_status")));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order);
        setTitle("Order History");
        dbHelper = new AppDatabaseHelper(this);
        shopId = getIntent().getStringExtra("shop_id");
        orders = new ArrayList<>();
        adapter = new OrderAdapter(orders, this);
        ListView ordersListView = findViewById(R.id.listview_orders);
        ordersListView.setAdapter(adapter);
        reloadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and cancelled results, leave the list as it is.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            reloadOrders();
        }
    }
}
