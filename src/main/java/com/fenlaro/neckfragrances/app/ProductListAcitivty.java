/*
 * Lists brands and their products for one product type, given by the "ID" and "BRAND" extras or by
 * saved state. For each brand row from the database, its products are fetched and wrapped as
 * CartItem objects. The CartItems go into a CategoryGroup, and the groups are shown in a vertical
 * RecyclerView through CategoryAdapter. The "Show Order" button shows the shared AppState.count.
 * It opens OrderActivity when the count is zero or less and ShowOrderProducts otherwise, then
 * closes this screen.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.adapter.CategoryAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.CartItem;
import com.fenlaro.neckfragrances.model.CategoryGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductListAcitivty extends AppCompatActivity {

    /**
     * Holds the type id passed as "ID" by the category screen; getBrandsByType filters on it.
     */
    String brandId;
    String brandName;

    AppDatabaseHelper dbHelper;
    RecyclerView recyclerView;
    CategoryAdapter brandAdapter;
    ArrayList<HashMap<String, String>> brandRows;
    ArrayList<HashMap<String, String>> productRows;
    ArrayList<CategoryGroup> brands;
    ProgressBar loadingSpinner;
    Button continueButton;
    /**
     * Static, so the most recently created instance's button is reachable from other classes;
     * onCreate sets its label from AppState.count.
     */
    public static Button showOrderButton;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadingSpinner = (ProgressBar) this.findViewById(R.id.loading_spinner);
        continueButton = (Button) this.findViewById(R.id.btn_continue);
        showOrderButton = (Button) this.findViewById(R.id.btn_show_order);
        brands = new ArrayList<>();
        dbHelper = new AppDatabaseHelper(this);
        brandRows = new ArrayList<HashMap<String, String>>();
        productRows = new ArrayList<HashMap<String, String>>();

    }

    /**
     * Runs synchronously on the calling thread, and the spinner is hidden before the query starts,
     * so no spinner shows while loading.
     */
    private void loadBrands() {
        Log.d("aaaaa","aaaaaa");
        loadingSpinner.setVisibility(View.GONE);
        brandRows = dbHelper.getBrandsByType(brandId);
        for (int i = 0; i < brandRows.size(); i++) {
            HashMap<String, String> row = brandRows.get(i);
            CategoryGroup group = new CategoryGroup();
            // The group's code is set from brand_name and its title from brand_id, exactly as read
            // from the row.
            group.setCode(row.get("brand_name"));
            group.setTitle(row.get("brand_id"));
            ArrayList<CartItem> products = new ArrayList<CartItem>();
            // This local brandId shadows the field: the field is the type id, while this is the
            // current brand row's id.
            String brandId = row.get("brand_id");
            productRows = dbHelper.getProductsByBrand(brandId);
            for (int j = 0; j < productRows.size(); j++) {
                HashMap<String, String> productRow = productRows.get(j);
                String productId = productRow.get("product_id");
                String productName = productRow.get("product_name");
                String productImg = productRow.get("product_img");
                String productMrp = productRow.get("product_mrp");
                String productPtr = productRow.get("product_ptr");
                String productPts= productRow.get("product_pts");
                // Every CartItem gets the current AppState.selectedPosition as its first argument.
                products.add(new CartItem(AppState.selectedPosition,productName,productImg,productId,productMrp,productPtr,productPts));
            }
            group.setItems(products);
            brands.add(group);
        }
        brandAdapter = new CategoryAdapter(this, brands);
        recyclerView.setAdapter(brandAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "ID" and "BRAND" keys that onCreate reads from the intent extras.
        outState.putSerializable("ID", brandId);
        outState.putSerializable("BRAND", brandName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                brandId = null;
                brandName = null;
            } else {
                brandId = extras.getString("ID");
                brandName = extras.getString("BRAND");
            }
        } else {
            brandId = (String) savedInstanceState.getSerializable("ID");
            brandName = (String) savedInstanceState.getSerializable("BRAND");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is built from brandName, e.g. "Men Products" when BRAND is "Men".
        setTitle(brandName + " Products");
        initViews();
        loadBrands();
        // The count label is set once here; it is not refreshed if AppState.count changes while
        // this screen stays open.
        showOrderButton.setText("Show Order ("+AppState.count.toString()+")");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductListAcitivty.this.finish();
            }
        });
        showOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductListAcitivty.this, OrderActivity.class);
                // A count of 0 keeps the OrderActivity intent; any positive count switches to the
                // order summary.
                if(AppState.count > 0) {
                    intent = new Intent(ProductListAcitivty.this, ShowOrderProducts.class);
                }
                ProductListAcitivty.this.startActivity(intent);
                ProductListAcitivty.this.finish();
            }
        });
    }
}
