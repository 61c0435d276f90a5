/*
 * Shows one stored order: its header values arrive as intent extras, or as saved state after
 * recreation, and are copied into text views. The order's product lines are read from the local
 * database and joined with the product table to get each name and image. The lines are then listed
 * through ProductAdapter. A delete button marks the order for resync after a confirmation dialog,
 * and the screen then closes with RESULT_OK so the caller can refresh.
 */
package com.fenlaro.neckfragrances.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.ProductAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fields are filled in onCreate before initViews runs, because initViews reads orderStatus to
 * decide whether the delete button is shown.
 */
public class OrderDetailActivity extends AppCompatActivity {

    private ListView productList;
    private String recordId, orderCode;
    private String shopName, totalQty, grandTotal, orderDate, orderType, orderStatus;
    private AppDatabaseHelper dbHelper;
    /**
     * Raw rows from getProductOrders, keyed by column name; loadProducts replaces this list and
     * turns each row into a ContactInfo in orderProducts.
     */
    ArrayList<HashMap<String, String>> orderProductRows;
    private OrderDetailActivity activity;

    TextView orderCodeView;
    TextView grandTotalView;
    TextView orderDateView;
    TextView shopNameView;
    TextView totalQtyView;
    Button totalButton;
    private View deleteButton;
    List<ContactInfo> orderProducts;
    ProductAdapter productAdapter;

    static {
        // Lets AppCompat inflate vector drawables from resources; it runs once, when the class is
        // loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys that onCreate reads from the intent, so a recreated activity
        // restores identical header values.
        outState.putSerializable("id", recordId);
        outState.putSerializable("shop_name", shopName);
        outState.putSerializable("order_id", orderCode);
        outState.putSerializable("total_qty", totalQty);
        outState.putSerializable("grand_total", grandTotal);
        outState.putSerializable("date", orderDate);
        outState.putSerializable("order_type", orderType);
        outState.putSerializable("order_status", orderStatus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        this.activity = this;

        // A fresh start reads the intent extras, and a recreation reads saved state under the same
        // keys, which onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                recordId = extras.getString("id");
                shopName = extras.getString("shop_name");
                orderCode = extras.getString("order_id");
                totalQty = extras.getString("total_qty");
                grandTotal = extras.getString("grand_total");
                orderDate = extras.getString("date");
                orderType = extras.getString("order_type");
                orderStatus = extras.getString("order_status");
            }
        } else {
            recordId = (String) savedInstanceState.getSerializable("id");
            shopName = (String) savedInstanceState.getSerializable("shop_name");
            orderCode = (String) savedInstanceState.getSerializable("order_id");
            totalQty = (String) savedInstanceState.getSerializable("total_qty");
            grandTotal = (String) savedInstanceState.getSerializable("grand_total");
            orderDate = (String) savedInstanceState.getSerializable("date");
            orderType = (String) savedInstanceState.getSerializable("order_type");
            orderStatus = (String) savedInstanceState.getSerializable("order_status");
        }

        initViews();
        try {
            // A null shopName throws here and is caught below, so the header views stay empty; an
            // empty name also skips filling them.
            if (shopName.length() > 0) {
                shopNameView.setText(shopName);
                totalQtyView.setText(totalQty);
                orderDateView.setText(orderDate);
                orderCodeView.setText(orderCode);
                grandTotalView.setText(grandTotal);
                totalButton.setText("Grand Total ("+grandTotal+")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadProducts runs after initViews because it needs dbHelper, orderProducts and
        // productList to exist.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadProducts();
    }

    private void initViews() {
        productList = (ListView) this.findViewById(R.id.product_list);
        orderProducts = new ArrayList<>();
        dbHelper = new AppDatabaseHelper(this);
        orderProductRows = new ArrayList<HashMap<String, String>>();
        orderCodeView = (TextView) this.findViewById(R.id.order_code);
        grandTotalView = (TextView) this.findViewById(R.id.grand_total);
        orderDateView = (TextView) this.findViewById(R.id.order_date);
        shopNameView = (TextView) this.findViewById(R.id.shop_name);
        totalQtyView = (TextView) this.findViewById(R.id.total_qty);
        totalButton = (Button) this.findViewById(R.id.btn_total);
        deleteButton = this.findViewById(R.id.btn_delete);
        // Only status "1" hides the delete button; a null status or any other value leaves it
        // visible.
        if(orderStatus != null && orderStatus.equals("1")) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type "0" orders are refused before any database work is done.
                if(orderType.equals("0")) {
                    Toast.makeText(activity, "Could Not Delete Zero Order", Toast.LENGTH_SHORT).show();
                    return;
                }
                final AppDatabaseHelper helper = new AppDatabaseHelper(activity);
                final SQLiteDatabase db = helper.getReadableDatabase();
                // The dialog opens only when the helper's isRecentProductiveOrder check passes for
                // this record id; otherwise a refusal toast is shown.
                if (helper.isRecentProductiveOrder(db,recordId)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // set dialog message
                    alertDialogBuilder.setMessage("Please Note : Once You Mark As Deleted You Could not able to revert back. \n\nAre you sure you want to mark this order as Deleted?");
                    alertDialogBuilder.setPositiveButton("Mark As Deleted", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // On success the total text is struck through, RESULT_OK is set and
                            // the activity finishes; on failure the dialog stays open and a toast
                            // reports the error.
                            if (helper.markOrderForResync(db,recordId)) {
                                totalButton.setPaintFlags(totalButton.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                setResult(Activity.RESULT_OK);
                                dialog.dismiss();
                                finish();
                            } else {
                                Toast.makeText(activity, "Sorry!!! Error While Marking Deleted.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                } else {
                    Toast.makeText(activity, "Sorry!!! You Can Not Modify This Order.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadProducts() {

        // A null or empty record id skips loading, so the list never gets an adapter.
        if (recordId != null && !recordId.equals("")) {
            orderProductRows = dbHelper.getProductOrders(recordId);
            if (orderProductRows.size() > 0) {
                for (int i = 0; i < orderProductRows.size(); i++) {
                    HashMap<String, String> row = orderProductRows.get(i);
                    final ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setProductId(row.get("order_product_id"));
                    contactInfo.setMrp(row.get("order_product_mrp"));
                    contactInfo.setQty(row.get("order_product_qty"));
                    contactInfo.setPtr(row.get("order_product_ptr"));
                    // Each order line is looked up by its product id; column 1 is taken as the
                    // name and column 2 as the image.
                    String query = "SELECT * FROM product WHERE product_id = ? ";
                    SQLiteDatabase database = dbHelper.getReadableDatabase();
                    Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(row.get("order_product_id"))});
                    if (cursor.moveToFirst()) {
                        // If several product rows match, each overwrites the last, so the final
                        // row's name and image are kept; with no match both stay unset.
                        do {
                            String pName = cursor.getString(1);
                            String pImg = cursor.getString(2);
                            contactInfo.setName(pName);
                            contactInfo.setImage(pImg);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    orderProducts.add(contactInfo);
                }
                // The adapter is created only when at least one order line exists, so an order
                // with no lines leaves the list empty.
                productAdapter = new ProductAdapter(orderProducts, this);
                productList.setAdapter(productAdapter);
                productAdapter.notifyDataSetChanged();
            }
        }
    }


}
