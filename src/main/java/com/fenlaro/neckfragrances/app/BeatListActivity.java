/*
 * Lists the beats stored in the local database in either a view or an order mode, chosen by
 * whether the launching intent carries extras, and hands that mode to BeatAdapter. The floating
 * button opens AddBeats for a result with request code 0. A RESULT_FIRST_USER reply reloads the
 * list from the database.
 */
package com.fenlaro.neckfragrances.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.BeatAdapter;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.model.ShopRecord;

import java.util.ArrayList;

public class BeatListActivity extends AppCompatActivity {

    LinearLayout progressBar;
    private ListView beatsListView;
    /**
     * Shared with the adapter; reloadBeats refills it in place so the adapter keeps working on the
     * same list object.
     */
    ArrayList<ShopRecord> beats;
    private BeatAdapter adapter;
    private AppDatabaseHelper dbHelper;
    private String mode;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Reads every beat synchronously from dbHelper on the calling thread, so initViews and
     * dbHelper must both have run first.
     */
    private void reloadBeats() {
        beats.clear();
        progressBar.setVisibility(View.VISIBLE);

        beats.addAll(dbHelper.getBeats());
        progressBar.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        beatsListView = findViewById(R.id.listview_beats);
        beats = new ArrayList<>();
        // mode must already be set here, because the adapter receives its value at construction.
        adapter = new BeatAdapter(beats, mode, this);
        beatsListView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Any other result, such as RESULT_CANCELED when the user backs out of AddBeats,
            // leaves the list unchanged.
            if (resultCode == RESULT_FIRST_USER) {
                reloadBeats();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_beats);
        mode = "view";
        // The presence of any extras selects order mode; the extras' contents are not read here. A
        // recreated screen still has its launching intent.
        if (getIntent().getExtras() != null) {
            mode = "order";
        } else {
            mode = "view";
        }

        setTitle(mode.equals("order") ? "Select Beats" : "Beats List");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shopIntent = new Intent(BeatListActivity.this, AddBeats.class);
                startActivityForResult(shopIntent, 0);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        dbHelper = new AppDatabaseHelper(this);

        reloadBeats();
    }

}
