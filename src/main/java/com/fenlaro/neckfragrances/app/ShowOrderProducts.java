/*
 * Shows the current order held in the shared AppState.items map as a list, with a product search
 * in the action bar. Search suggestions come from the local product database. Picking one calls
 * back into onViewEvent, which looks the product up by id, adds it to AppState if it is not there
 * yet, and rebuilds the OrderAdapter2 list. The confirm button shows AppState.total and opens
 * OrderActivity. onViewEvent relies on fields that onCreateOptionsMenu sets, so the menu must be
 * built before any pick arrives.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.ViewEventListener;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.adapter.OrderAdapter2;
import com.fenlaro.neckfragrances.model.CartItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowOrderProducts extends AppCompatActivity implements ViewEventListener {

    public static Button confirmButton;
    public static ListView productList;
    private com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper productRepository;
    ArrayList<HashMap<String,String>> productRows;
    public TextView emptyView;
    public static SearchView searchView;
    private ArrayList<CartItem> products;
    public static int searchMode;
    private AutoCompleteTextView searchText;
    private OrderAdapter2 productAdapter;
    String actionType;
    MenuItem searchMenuItem;

    static {
        // The static block runs once, when the class loads. It turns on vector drawables from
        // resources for the compat library and starts searchMode at 0.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        searchMode = 0;
    }

    /**
     * Every findViewById here needs the layout, so initViews must run after setContentView.
     */
    private void initViews() {
        productRepository = new com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper(ShowOrderProducts.this);
        productRows = new ArrayList<>();
        productList = (ListView) findViewById(R.id.listview_product);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        productList.setItemsCanFocus(true);
        confirmButton = (Button)findViewById(R.id.confirm_order);

    }

    @Override
    public void onViewEvent(View v, int position, int arrayListsize) {
        // searchMode is 1 while a search pick is being handled. onCreateOptionsMenu and onDestroy
        // set it back to 0.
        searchMode = 1;
        // Collapsing and then expanding the search item leaves the search field open after a pick.
        searchMenuItem.collapseActionView();
        searchMenuItem.expandActionView();
        searchView.setQueryHint("Search here");
        // position indexes the full products list loaded in onCreateOptionsMenu. The product is
        // then read from the database by id and only the first row is used, so an empty result
        // throws IndexOutOfBoundsException.
        String  pickedProductId = products.get(position).getProductId();
        productRows = productRepository.getProductById(pickedProductId);
        HashMap<String,String> productRow = productRows.get(0);
        String productId = productRow.get("product_id");
        String product_name = productRow.get("product_name");
        String product_img = productRow.get("product_img");
        String product_mrp = productRow.get("product_mrp");
        String product_ptr = productRow.get("product_ptr");
        String product_pts = productRow.get("product_pts");

        // AppState.items is keyed by product id. Whether this lookup finds an entry decides
        // between updating that entry and adding a new one.
        CartItem oldObject = AppState.items.get(productId);

        CartItem newObject = new CartItem(arrayListsize, product_name, product_img, productId, product_mrp, product_ptr, product_pts);
        Log.d("product_data--------", "position  : "+String.valueOf(position)+" "+productRows);
        Log.d("product_id--------", productId+"  listsize "+String.valueOf(arrayListsize));
        Log.d("product_oldObject--", new com.google.gson.Gson().toJson(oldObject));
        Integer quantity = 0;
        if(oldObject != null){
            quantity = quantity + oldObject.getQuantity();
            AppState.count = AppState.count + 0;
            oldObject.setQuantity(quantity);
            oldObject.setTotal(0 * Double.parseDouble(oldObject.getPrice()) + oldObject.getTotal());

        }
        else{

            AppState.count = AppState.count + 0;
            // The new item goes into the map before its quantity and total are set. The map holds
            // this same object, so the setters below still show in AppState.
            AppState.addItem(productId, newObject);
            newObject.setQuantity(quantity);
            // Double.parseDouble throws NumberFormatException if the stored price is not a number.
            newObject.setTotal(0 * Double.parseDouble(newObject.getPrice()));
        }
        // Clears the query so the next search starts from an empty field.
        searchText.getText().clear();
        // The product list screen's static button is updated only when it is set, so its label
        // shows the current AppState.count.
        if (ProductListAcitivty.showOrderButton != null) {
            ProductListAcitivty.showOrderButton.setText("Show Order (" + AppState.count.toString() + ")");
        }
        if (AppState.items.size() < 1) {
            Toast.makeText(ShowOrderProducts.this, "Order Products Not Found.", Toast.LENGTH_SHORT).show();
            actionType = "view";
        } else {

            emptyView.setVisibility(View.GONE);
            productList.setVisibility(View.VISIBLE);
            // The list is rebuilt with a new adapter over AppState.items, passing arrayListsize
            // instead of the 0 that onCreate and the confirm button use.
            productAdapter = new OrderAdapter2(AppState.items, ShowOrderProducts.this, arrayListsize);
            productList.setAdapter(productAdapter);

            actionType = "order";
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order_products);
        initViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An empty cart shows the empty message in place of the list and marks the screen as
        // "view". Otherwise the adapter is bound and the screen is marked "order".
        if (AppState.items.size() < 1) {
            productList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("No products added.\nPlease add products.");
            actionType = "view";
        } else {

            emptyView.setVisibility(View.GONE);
            productList.setVisibility(View.VISIBLE);
            productAdapter = new OrderAdapter2(AppState.items, ShowOrderProducts.this, 0);
            productList.setAdapter(productAdapter);

            actionType = "order";
        }
        // "##.##" keeps at most two decimals, drops trailing zeros and has no grouping, so 1234.5
        // shows as "1234.5" and 10.0 as "10". The label is set only here, so it does not follow
        // later picks.
        DecimalFormat precision = new DecimalFormat("##.##");
        Double totalAmount = AppState.total;
        confirmButton.setText("Confirm (Grand Total: "+precision.format(totalAmount)+")");
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Before leaving, the list is rebuilt over AppState.items, and OrderActivity
                // always receives "order" as typeAction, whatever actionType held before.
                productAdapter = new OrderAdapter2(AppState.items, ShowOrderProducts.this, 0);
                productList.setAdapter(productAdapter);

                actionType = "order";
                Intent intent = new Intent(ShowOrderProducts.this, OrderActivity.class);
                intent.putExtra("typeAction", actionType);
                startActivity(intent);

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_main, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Integer.MAX_VALUE lets the search view stretch across the whole action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Search here");
        searchView.setFocusable(true);
        // setIconified(false) opens the search field at once instead of showing only the icon.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchMode = 0;

        products = productRepository.getProducts();
        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // A threshold of 1 shows suggestions after the first typed character.
        searchText.setThreshold(1);
        com.fenlaro.neckfragrances.adapter.SearchAdapter adapter = new com.fenlaro.neckfragrances.adapter.SearchAdapter(ShowOrderProducts.this, products);
        searchText.setAdapter(adapter);
        // Registering this activity as the listener routes each picked suggestion to onViewEvent.
        adapter.setListener(this);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        // searchMode is static and outlives the activity, so it is reset here.
        searchMode = 0;
        super.onDestroy();

    }
}
