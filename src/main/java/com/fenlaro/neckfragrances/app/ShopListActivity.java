/*
 * Keeps two parallel lists, the shops and their names. The ArrayAdapter draws the names, and a tap
 * looks up the same position in shops. onCreate reads the beat and the mode once from the intent
 * and wires the list and the add button; onResume refills both lists from the database and resets
 * the title. In order mode a tap also resets the cart held in AppState and records the chosen shop
 * there.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.ShopItem;

import java.util.ArrayList;

/**
 * Lists the shops of one beat. Opened from a beat row (extras "bit_id", "bit_name", "typeAction") or
 * after a shop edit (extras "shop_id", "shop_name" only, the beat is then read from the shop). In "order"
 * mode a shop starts a new order; otherwise it opens the shop's page. The list reloads on every resume,
 * so a shop added or edited meanwhile shows.
 */
public class ShopListActivity extends AppCompatActivity {

    private AppDatabaseHelper dbHelper;
    private ArrayList<ShopItem> shops;
    private ArrayList<String> shopNames;
    private ArrayAdapter<String> adapter;
    private String beatId;
    private String beatName;
    private String typeAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        dbHelper = new AppDatabaseHelper(this);

        Intent intent = getIntent();
        // getCharSequenceExtra also returns String extras, since String is a CharSequence. A
        // missing bit_name becomes the text "null" through String.valueOf.
        if (intent.getCharSequenceExtra("bit_id") != null) {
            beatId = intent.getCharSequenceExtra("bit_id").toString();
            beatName = String.valueOf(intent.getCharSequenceExtra("bit_name"));
        } else {
            // get(0) throws when shop_id matches no row, so this path needs an existing shop.
            beatId = dbHelper.getShopById(intent.getStringExtra("shop_id")).get(0).get("shop_bit_id");
            beatName = intent.getStringExtra("shop_name");
        }
        // Any typeAction other than "order", including none, leads to the view branch on tap.
        typeAction = intent.getStringExtra("typeAction") == null ? "view" : intent.getStringExtra("typeAction");

        shops = new ArrayList<>();
        shopNames = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shopNames);
        ListView shopsListView = findViewById(R.id.listview_shops);
        shopsListView.setAdapter(adapter);
        shopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopItem shop = shops.get(position);
                // AppState is shared static state. Its items, count and total are cleared so the
                // new order starts with an empty cart, and the shop is recorded before the
                // products screen opens. finish takes the list off the back stack.
                if (typeAction.equals("order")) {
                    AppState.items.clear();
                    AppState.count = 0;
                    AppState.total = 0.00;
                    AppState.selectedId = shop.getId();
                    AppState.selectedName = shop.getName();
                    Intent orderIntent = new Intent(ShopListActivity.this, ProductsCategoryAcivity.class);
                    orderIntent.putExtra("shop_id", shop.getId());
                    startActivity(orderIntent);
                    finish();
                } else {
                    Intent viewIntent = new Intent(ShopListActivity.this, ViewShopActivity.class);
                    viewIntent.putExtra("shop_id", shop.getId());
                    viewIntent.putExtra("shop_name", shop.getName());
                    startActivity(viewIntent);
                }
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen receives the beat id under the key "id".
                Intent addIntent = new Intent(ShopListActivity.this, AddShopInfo.class);
                addIntent.putExtra("id", beatId);
                startActivity(addIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are cleared and refilled together in the same order, so a position still maps
        // to the right shop.
        shops.clear();
        shopNames.clear();
        shops.addAll(dbHelper.getShopsForBeat(beatId, "0"));
        for (ShopItem shop : shops) {
            shopNames.add(shop.getName());
        }
        adapter.notifyDataSetChanged();
        // For example, beat Market with matchCount 3 and shopCount 10 gives "Market ( 3 / 10 ) ".
        // Both counts are static fields of AppDatabaseHelper, read after the query.
        setTitle(beatName + " ( " + AppDatabaseHelper.matchCount + " / " + AppDatabaseHelper.shopCount + " ) ");
    }
}
