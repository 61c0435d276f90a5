/*
 * Shows one shop's details from the local database and lets the user open its location in a maps
 * app, start an order, edit the shop or view its order history. onCreate gets the shop id and
 * name, binds the views, then calls loadShop. loadShop fills every field from the helper's row,
 * with lookups in the beat and category tables. loadShop also sets selectedShopId, which the
 * order, edit and history buttons read when clicked and pass on as "shop_id". After an edit,
 * onActivityResult with request code 0 reloads the shop.
 */
package com.fenlaro.neckfragrances.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewShopActivity extends AppCompatActivity {
    /**
     * shopId and shopName hold the values passed in and saved across re-creation; loadShop takes
     * its own parameter and never changes them, so up navigation returns the original id even
     * after a reload.
     */
    private String shopId, shopName;
    /**
     * Replaced by the helper's result on every loadShop call.
     */
    ArrayList<HashMap<String, String>> shopList;
    private String remoteImagePath;
    private SQLiteDatabase database;
    /**
     * Taken from the loaded row, not from the incoming shopId; it stays null when no row is found,
     * and then the order and edit buttons do nothing.
     */
    private String selectedShopId;
    private AppDatabaseHelper dbHelper;

    /*TextViews*/
    TextView nameView, landlineView, addressView, phoneView, beatView, gstView, pincodeView, latitudeView, longitudeView,
            typeView, categoryView;

    /*Layouts*/
    LinearLayout gstLayout, landlineLayout;

    /*Button*/
    private Button orderButton, editButton, orderHistoryButton;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources load through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void bindListeners() {
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds a geo URI from the coordinates and name currently on screen, so it
                    // reflects whatever loadShop last set; for example latitude 12.9, longitude
                    // 77.5 and name A give "geo:12.9,77.5?q=12.9,77.5(A)".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitudeView.getText().toString()
                            + "," + longitudeView.getText().toString() + "?q=" + latitudeView.getText().toString()
                            + "," + longitudeView.getText().toString()
                            + "(" + nameView.getText().toString() + ")"));
                    // Pinning the component sends the intent to one specific maps activity; if
                    // that app is not installed, startActivity throws ActivityNotFoundException
                    // and the catch falls back.
                    intent.setComponent(new ComponentName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity"));
                    startActivity(intent);
                } catch ( ActivityNotFoundException e) {
                    try {
                        // The first fallback opens that app's store listing through the market
                        // scheme; if nothing handles it, the second opens the same listing over
                        // HTTP, and an exception from that last call is not caught.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.google.android.apps.maps")));
                    } catch (ActivityNotFoundException e1) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://play.google.com/store/apps/details?id=com.google" +
                                        ".android.apps.maps")));
                    }
                    e.printStackTrace();
                }
            }
        });
        /*Button Click Listener*/
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShopId != null && !selectedShopId.equals("")) {
                    // Resets the shared cart state in AppState and records this shop as the
                    // selected one, so the new order starts with no items, a count of 0 and a
                    // total of 0.00.
                    AppState.items.clear();
                    AppState.count = 0;
                    AppState.total = 0.00;
                    AppState.selectedId = null;
                    AppState.selectedName = null;
                    AppState.selectedId = selectedShopId;
                    AppState.selectedName = nameView.getText().toString();
                    Intent intent = new Intent(ViewShopActivity.this, ProductsCategoryAcivity.class);
                    intent.putExtra("shop_id", selectedShopId);
                    startActivity(intent);
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShopId != null && !selectedShopId.equals("")) {
                    Intent intent = new Intent(ViewShopActivity.this, UpdateShopActivity.class);
                    intent.putExtra("shop_id", selectedShopId);
                    intent.putExtra("shop_name", nameView.getText().toString());
                    // Request code 0 is the value onActivityResult checks before reloading the
                    // shop.
                    startActivityForResult(intent, 0);
                }
            }
        });
        orderHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button passes selectedShopId as it stands, including null when no row was
                // loaded.
                Intent intent = new Intent(ViewShopActivity.this, ShowOrderActivity.class);
                intent.putExtra("shop_id", selectedShopId);
                startActivity(intent);

            }
        });
    }

    private void bindViews() {
        // All views must be bound before loadShop and the listeners touch them, which is why
        // onCreate calls this first.
        nameView = findViewById(R.id.tv_shop_name);
        landlineView = findViewById(R.id.tv_shop_landline);
        addressView = findViewById(R.id.tv_shop_adds);
        phoneView = findViewById(R.id.tv_shop_phone);
        beatView = findViewById(R.id.tv_shop_beat);
        gstView = findViewById(R.id.tv_shop_gst);
        pincodeView = findViewById(R.id.tv_shop_pincode);
        latitudeView = findViewById(R.id.lat);
        longitudeView = findViewById(R.id.longi);
        gstLayout = findViewById(R.id.shop_gst);
        landlineLayout = findViewById(R.id.ll_landline);
        typeView = findViewById(R.id.tv_shop_type);
        categoryView = findViewById(R.id.tv_shop_category);
        orderButton = findViewById(R.id.btn_order);
        editButton = findViewById(R.id.edit_shop);
        orderHistoryButton = findViewById(R.id.shop_order_history);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the edit screen is handled; the returned "shop_id" is reloaded,
        // which refreshes every field and the title.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String returnShopId = data.getStringExtra("shop_id");
                Log.d("returnShopId", "  : " + returnShopId);
                loadShop(returnShopId);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back after re-creation.
        outState.putSerializable("shop_id", shopId);
        outState.putSerializable("shop_name", shopName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_shop);
        // On first launch the id and name come from the intent extras. After re-creation they are
        // read from saved state under the same keys, which onSaveInstanceState writes. With no
        // extras both stay null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                shopId = null;
                shopName = null;
            } else {
                shopId = extras.getString("shop_id");
                shopName = extras.getString("shop_name");
            }
        } else {
            shopId = (String) savedInstanceState.getSerializable("shop_id");
            shopName = (String) savedInstanceState.getSerializable("shop_name");
        }
        // The title starts as the passed name; loadShop then replaces it with the name stored in
        // the database.
        setTitle(shopName);
        bindViews();
        shopList = new ArrayList<>();
        dbHelper = new AppDatabaseHelper(this);

        loadShop(shopId);
        bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation returns the launching intent itself as the result, with the original
            // shopId under "shop_id". The method returns true for every item, without calling the
            // default handler.
            Intent intent = getIntent();
            intent.putExtra("shop_id", shopId);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    private void loadShop(String shopId) {
        // Each returned row overwrites the views in turn, so with several rows the last one's
        // values remain; with none, the screen keeps its earlier contents.
        shopList = dbHelper.getShopById(shopId);
        if (shopList.size() > 0) {
            for (int i = 0; i < shopList.size(); i++) {

                HashMap<String, String> map = shopList.get(i);
                // Shows column 1 of the last bits row whose bit_up_id matches the shop's
                // shop_bit_id. String.valueOf turns a missing key into the text "null". If nothing
                // matches, beatView keeps its earlier text.
                database = dbHelper.getReadableDatabase();
                String beatQuery = "SELECT * FROM bits WHERE bit_up_id = ? ";
                Cursor beatCursor = database.rawQuery(beatQuery, new String[]{String.valueOf(map.get("shop_bit_id"))});
                if (beatCursor.moveToFirst()) {
                    do {
                        String beatName = beatCursor.getString(1);
                        beatView.setText(beatName);
                    } while (beatCursor.moveToNext());
                }
                beatCursor.close();

                selectedShopId = map.get("shop_id");
                latitudeView.setText(map.get("shop_lat"));
                longitudeView.setText(map.get("shop_long"));
                addressView.setText(map.get("shop_address"));
                nameView.setText(map.get("shop_name"));
                phoneView.setText(map.get("shop_phone"));
                pincodeView.setText(map.get("shop_pincode"));
                typeView.setText(map.get("shop_type"));
                remoteImagePath = map.get("shop_remote_image_path");
                Log.d("ImageUpdation","Pathwhileset: " +remoteImagePath);

                // Same pattern for the category name, matched on category_id in shop_category.
                String categoryQuery = "SELECT * FROM shop_category WHERE category_id = ? ";
                Cursor categoryCursor = database.rawQuery(categoryQuery, new String[]{String.valueOf(map.get("shop_category"))});
                if (categoryCursor.moveToFirst()) {
                    do {
                        String catName = categoryCursor.getString(1);
                        categoryView.setText(catName);
                    } while (categoryCursor.moveToNext());
                }
                categoryCursor.close();

                // An empty value or the literal text "null" hides the GST row. Like the landline
                // row, it is set both ways, so a GST added by an edit shows on reload.
                if (!map.get("shop_gst").equals("") && !map.get("shop_gst").equals("null")) {
                    gstLayout.setVisibility(View.VISIBLE);
                    gstView.setText(map.get("shop_gst"));
                } else {
                    gstLayout.setVisibility(View.GONE);
                }
                setTitle(map.get("shop_name"));

                if (!map.get("shop_landline").equals("") && !map.get("shop_landline").equals("null")) {
                    landlineLayout.setVisibility(View.VISIBLE);
                    landlineView.setText(map.get("shop_landline"));
                } else {
                    landlineLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
