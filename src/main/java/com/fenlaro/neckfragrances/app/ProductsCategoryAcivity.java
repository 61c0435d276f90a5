/*
 * Serves as the entry point for booking an order. It first checks the action type that AppHelper
 * stores, and redirects to AskAction when none is set or closes on the absent and other-work
 * values. Otherwise it lists product types from the database in an ExpandableListView. Tapping a
 * type opens ProductListAcitivty with that type's id and name. The place-order button and the menu
 * item lead to the order screens, and onResume keeps the button's count label current.
 */
package com.fenlaro.neckfragrances.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.adapter.ProductGroupAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductsCategoryAcivity extends AppCompatActivity {

    ArrayList<HashMap<String, String>> typeRows;

    AppDatabaseHelper dbHelper;
    ExpandableListView expandableList;
    /**
     * typeNames and typeIds are parallel lists: the same index refers to the same type row, and
     * the group click handler depends on that.
     */
    List<String> typeNames = new ArrayList<>();
    List<String> typeIds = new ArrayList<>();
    private Button placeOrderButton;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void loadCategories() {
        // Both lists are cleared first so that repeated loads do not append duplicates.
        typeNames.clear();
        typeIds.clear();
        typeRows = dbHelper.getProductTypes();
        if (typeRows.size() > 0) {
            for (int i = 0; i < typeRows.size(); i++) {
                HashMap<String, String> row = typeRows.get(i);
                typeNames.add(row.get("type_name"));
                typeIds.add(row.get("type_id"));
            }
        }
        if(expandableList != null) {

            ProductGroupAdapter typeAdapter = new ProductGroupAdapter(this, typeNames, typeIds);
            expandableList.setAdapter(typeAdapter);
            // Returning true consumes the click, so the group opens the product list instead of
            // expanding.
            expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    Intent intent = new Intent(ProductsCategoryAcivity.this, ProductListAcitivty.class);
                    intent.putExtra("ID", typeIds.get(groupPosition));
                    intent.putExtra("BRAND", typeNames.get(groupPosition));
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    private void initViews() {
        expandableList = (ExpandableListView) findViewById(R.id.expandableListView_Parent);
        placeOrderButton = (Button) this.findViewById(R.id.place_order);
        dbHelper = new AppDatabaseHelper(this);
        typeRows = new ArrayList<HashMap<String, String>>();
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductsCategoryAcivity.this,OrderActivity.class);
                // Same routing rule as the product list screen: OrderActivity when the count is
                // zero or less, ShowOrderProducts otherwise.
                if(AppState.count > 0) {
                    intent = new Intent(ProductsCategoryAcivity.this, ShowOrderProducts.class);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_products_category);

        Integer actionType = AppHelper.getActionType(this);
        Log.d("FirstLogin", actionType.toString());
        // finish() only schedules the close, so in these branches initViews and loadCategories
        // below still run before the activity goes away.
        if (actionType == -1) {
            Log.d("FirstLogin", "FirstLogin true");
            Intent intent = new Intent(this, AskAction.class);
            startActivity(intent);
            this.finish();
        } else if(actionType == 5) {
            String text = "You are Absent Today.";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else if(actionType == 3) {
            String text = "You are on Other Work Today.";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        }
        initViews();
        loadCategories();
        setTitle("Book Order");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_click_menu, menu);
        // Attaching an intent makes selecting this item start ShowOrderProducts, unless
        // onOptionsItemSelected handles the item first.
        menu.findItem(R.id.menu_search).setIntent(new Intent(this, ShowOrderProducts.class));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(placeOrderButton != null) {
            // Refreshes the count each time the screen returns, so items added in child screens
            // show up, e.g. "Show Order (3)".
            placeOrderButton.setText("Show Order ("+AppState.count+")");
        }
    }
}
