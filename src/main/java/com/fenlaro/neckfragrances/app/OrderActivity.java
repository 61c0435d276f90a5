/*
 * Records either an order or a no-order visit for the shop held in AppState, tagged with the
 * location that SyncLocationService publishes in static fields. onCreate binds the views and shows
 * one of two sections: the reason section when the cart count is zero, or the dealer sections
 * otherwise. It then fills the spinners from AppDatabaseHelper, starts the location service and
 * starts a one-second repeating poll that copies the service's coordinates into fields and text.
 * Spinner listeners keep dealerId, subDealerId and reasonId, with the matching names, in step with
 * the current selections. The done button reads those fields, writes one order row and one product
 * row per cart item under a shared order id, schedules a sync job and returns to HomeActivity.
 */
package com.fenlaro.neckfragrances.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.PermissionUtils;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;
import com.fenlaro.neckfragrances.model.CartItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class OrderActivity extends AppCompatActivity {

    static {
        // As a static block this runs once, when the class is first loaded, before any layout of
        // this screen is inflated, so vector drawables referenced from other drawable resources
        // can be inflated through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set to the polling runnable on its first run, so the runnable can post itself again through
     * this field.
     */
    Runnable locationRunnable;
    Boolean isBillingOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there and may update views.
     */
    Handler handler = new Handler();
    /**
     * Milliseconds before the first location poll and between later polls, so the location text
     * refreshes about once a second.
     */
    int refreshDelay = 1000;
    private TextView latLongText, quantityText, totalText, shopNameText,accuracyText;
    private LinearLayout qtyLayout, totalLayout,
            dealerLayout, subDealerLayout,reasonLayout;
    private Spinner dealerSpinner, subDealerSpinner;
    private ImageView refreshImage;
    private Button doneButton;
    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private View refreshLayout;
    /**
     * accuracy starts at 100000 in onCreate and is replaced once the service has a reading.
     */
    private double longitude, latitude;private float accuracy;
    /**
     * The ids are strings taken from the parallel id lists, where "-1" marks a placeholder entry
     * and "-2" marks an empty table.
     */
    private String orderType, dealerId, subDealerId, dealerName, subDealerName;
    private ArrayAdapter<String> dealerAdapter, subDealerAdapter;
    /**
     * Rows returned by the database helper, each a map keyed by column name, such as dealer_name,
     * dealer_id and dealer_type.
     */
    private ArrayList<HashMap<String, String>> dealerList, subDealerList;
    /**
     * dealerNames and dealerIds share indexes with the dealer spinner's positions, and
     * subDealerNames and subDealerIds do the same for the sub-dealer spinner. dealerTypes gets one
     * entry per dealer or sub-dealer row loaded and has no placeholder entry.
     */
    List<String> dealerNames = new ArrayList<>();
    List<String> subDealerNames = new ArrayList<>();
    List<String> dealerIds = new ArrayList<>();
    List<String> subIds = new ArrayList<>();
    List<String> dealerTypes = new ArrayList<>();
    List<String> subDealerIds = new ArrayList<>();

    Snackbar snackbar;
    Animation rotateAnimation;
    /**
     * reasonNames and reasonIds share indexes with the reason spinner's positions.
     */
    List<String> reasonNames = new ArrayList<>();
    List<String> reasonIds = new ArrayList<>();
    private String reasonId;
    ArrayList<HashMap<String, String>> reasonList;
    private ArrayAdapter<String> reasonAdapter;
    private Spinner reasonSpinner;
    String reasonName;

    /**
     * Walks the services reported by ActivityManager and compares each one's class name with the
     * given class. Integer.MAX_VALUE asks for every entry. Callers use it to skip startService
     * when the location service is already running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Permission check function
    private void requestStoragePermissions() {
        // Uses request code 1. The answer arrives in onRequestPermissionsResult, which calls this
        // method again after a grant. On that second call nothing is requested when the helper
        // reports that both permissions are held.
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Check if any permission is missing
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            // Request the missing permissions
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            // All permissions are granted
           }
    }

    /**
     * Builds the dealer spinner from dealers of type 1. Position 0 is always the "Select Dealer"
     * placeholder with id "-1". For example, two rows A and B give names [Select Dealer, A, B] and
     * ids [-1, idA, idB], so picking position 2 sets dealerId to idB. It needs dbHelper and
     * dealerSpinner from bindViews.
     */
    private void setupDealerSpinner() {
        dealerList = dbHelper.getDealersByType(1);
        Log.d("Orderactivity-dealer---", new Gson().toJson(dealerList));
        // The placeholder goes in before the rows, so every spinner position is also the index
        // into dealerIds and dealerNames.
        dealerIds.add("-1");
        dealerNames.add("Select Dealer");

        if (dealerList.size() > 0) {
            for (int i = 0; i < dealerList.size(); i++) {
                HashMap<String, String> dealer = dealerList.get(i);
                dealerNames.add(dealer.get("dealer_name"));
                dealerIds.add(dealer.get("dealer_id"));
                dealerTypes.add(dealer.get("dealer_type"));
            }
        } else {
            // With no dealer rows the list holds only the placeholder and a "-2" entry, and the
            // done handler rejects both ids.
            dealerNames.add("No Dealer Data Found");
            dealerIds.add("-2");
        }

        dealerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, dealerNames);
        dealerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dealerSpinner.setAdapter(dealerAdapter);
        // Each selection stores the dealer, looks up its sub-dealers and shows or hides the
        // sub-dealer section. The done handler reads that visibility to decide whether the order
        // goes to the dealer or to a sub-dealer.
        dealerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // The old sub-dealer lists are emptied only for positions after the
                    // placeholder, before the new sub-dealers are appended.
                    if (pos > 0) {
                        if (!subDealerList.isEmpty()) {
                            subDealerList.clear();
                        }
                        if (!subDealerNames.isEmpty()) {
                            subDealerNames.clear();
                        }
                        if (!subDealerIds.isEmpty()) {
                            subDealerIds.clear();
                        }
                    }
                    // The spinner position indexes both lists directly because the placeholder
                    // sits at index 0 in each.
                    dealerId = dealerIds.get(pos);
                    dealerName = dealerNames.get(pos);
                    Log.d("sub_dealer_sid", "---dealer-" + dealerId);

                    // Queries the dealers whose parent is the chosen id, and the result replaces
                    // the subDealerList reference.
                    subDealerList = dbHelper.getDealersByParent(dealerId);
                    Log.d("Orderactivity-spinn-", new Gson().toJson(subDealerList));

                    // Sets the visibility that the done handler later reads to choose between the
                    // dealer path and the sub-dealer path.
                    if (subDealerList.size() > 0) {
                        subDealerLayout.setVisibility(View.VISIBLE);
                        // The sub-dealer placeholder uses id "-1", which the sub-dealer check in
                        // the done handler rejects.
                        subDealerNames.add("Select Sub Dealer");
                        subDealerIds.add("-1");

                        for (int i = 0; i < subDealerList.size(); i++) {
                            HashMap<String, String> subDealer = subDealerList.get(i);
                            subDealerNames.add(subDealer.get("dealer_name"));
                            subDealerIds.add(subDealer.get("dealer_id"));
                            dealerTypes.add(subDealer.get("dealer_type"));
                            // The adapter is rebuilt and reattached on every pass of the loop, so
                            // once the loop ends the spinner shows the placeholder followed by
                            // every sub-dealer.
                            subDealerAdapter = new ArrayAdapter<>(OrderActivity.this, R.layout.spinner_item, subDealerNames);
                            subDealerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            subDealerSpinner.setAdapter(subDealerAdapter);
                            subDealerAdapter.notifyDataSetChanged();

                        }

                    } else {
                        subDealerLayout.setVisibility(View.GONE);
                    }

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Runs when the spinner loses its selection, for example when its adapter becomes
                // empty.
                dealerId = null;
            }
        });
    }

    /**
     * Looks up every view, creates the database helper and loads the rotate animation. The spinner
     * setups, updateVisibility and the listeners all use these fields, so this must run before
     * them. The quantity, shop name and total come from AppState as they are when the screen
     * opens.
     */
    private void bindViews() {
        qtyLayout = (LinearLayout) findViewById(R.id.qty_layout);
        totalLayout = (LinearLayout) findViewById(R.id.total_layout);
        dealerLayout = (LinearLayout) findViewById(R.id.dealer_layout);
        subDealerLayout = (LinearLayout) findViewById(R.id.sub_dealer_layout);
        doneButton = (Button) findViewById(R.id.btn_done);
        refreshLayout = findViewById(R.id.layout_refresh);
        latLongText = (TextView) findViewById(R.id.txt_lat_long);
        accuracyText = (TextView) findViewById(R.id.txt_accuracy);
        refreshImage = (ImageView) findViewById(R.id.img_refresh);
        quantityText = (TextView) findViewById(R.id.tv_quantity);
        totalText = (TextView) findViewById(R.id.tv_total);
        shopNameText = (TextView) findViewById(R.id.tv_shop_name);
        dbHelper = new AppDatabaseHelper(this);
        reasonLayout=(LinearLayout)findViewById(R.id.reason_layout);
        reasonSpinner = (Spinner) findViewById(R.id.spinner_reason);
        dealerSpinner = (Spinner) findViewById(R.id.spinner_dealer);
        subDealerSpinner = (Spinner) findViewById(R.id.spinner_sub_dealer);

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);

        // AppState.count is an object, so it is shown through toString. The same value decides the
        // no-order path in updateVisibility and in the done handler.
        quantityText.setText(AppState.count.toString());
        shopNameText.setText(AppState.selectedName);
        totalText.setText(String.valueOf(AppState.total));
        // Both lists start empty and are later replaced by the rows returned from the database.
        dealerList = new ArrayList<HashMap<String, String>>();
        reasonList = new ArrayList<>();}

    /**
     * Attaches the refresh and done handlers. Both rely on views and the helper from bindViews,
     * and the done handler also relies on the selection fields that the spinner listeners keep up
     * to date.
     */
    private void setupListeners() {
        refreshLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon keeps spinning until the polling runnable finds a longitude from the
                // service and clears the animation.
                refreshImage.startAnimation(rotateAnimation);
                if (!isServiceRunning(SyncLocationService.class)) {

                    startService(new Intent(OrderActivity.this, SyncLocationService.class));
                }

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A writable database and a new order id are obtained on every tap. The order row
                // and all of its product rows carry that same orderId.
                database = dbHelper.getWritableDatabase();
                String orderId = UUID.randomUUID().toString();
                boolean status = true;
                // These two messages are the only texts set while no location is known. Any other
                // text means the poll has already copied coordinates into latitude and longitude,
                // so the order may be saved.
                if(latLongText.getText().equals("Finding Location...") || latLongText.getText().equals("Location permission not granted")) {
                    snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "Wait While Getting Location",
                                    Snackbar.LENGTH_LONG);

                    // The Dismiss action repeats one poll step: it copies the coordinates when the
                    // service has a longitude, and otherwise restarts the spinner and, if needed,
                    // the service.
                    snackbar.setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(SyncLocationService.longitude!=null) {
                                refreshImage.clearAnimation();
                                latitude=SyncLocationService.latitude;
                                longitude=SyncLocationService.longitude;
                                accuracy=SyncLocationService.accuracy;
                                latLongText.setText("Lat: " + latitude + " Long: " + longitude);
                                accuracyText.setText("Accuracy : " + accuracy);
                            }else {
                                refreshImage.startAnimation(rotateAnimation);
                                latLongText.setText("Finding Location...");
                                accuracyText.setText("Accuracy...");
                                refreshImage.startAnimation(rotateAnimation);
                                if (!isServiceRunning(SyncLocationService.class)) {

                                    startService(new Intent(OrderActivity.this, SyncLocationService.class));
                                }
                            }
                            snackbar.dismiss();
                        }
                    });
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.show();
                    return;
                }else if (AppState.count == 0) {
                    orderType = "0";

                    // The placeholder reason, or the only entry of an empty reason table, blocks
                    // saving. The error is shown on the spinner.
                    if (reasonName.equals("Select Reason") || reasonId.equals("-2")) {
                        // getSelectedView returns the row view inflated from spinner_item, and the
                        // cast expects that view to be a TextView, which then shows the error icon
                        // and red text.
                        TextView errorText = (TextView) reasonSpinner.getSelectedView();
                        errorText.setError("Please Select Reason");
                        errorText.setTextColor(Color.RED);
                        return;

                    } else {
                        // The order row gets the shop id from AppState, the copied coordinates and
                        // accuracy, and the current time in milliseconds written as a string.
                        status = dbHelper.insertOrder(database, orderId, "xxx", AppState.selectedId,
                                longitude, latitude,accuracy, "0", orderType, "0", AppState.count.toString(),
                                AppState.total, reasonId, String.valueOf(System.currentTimeMillis()));
                        if (status) {
                            if (AppState.items.size() > 0) {
                                // Each cart item gets its own row with a new UUID, linked to the
                                // order by orderId. status is copied from a result only while it
                                // is still true, so the first failure sticks. For example, results
                                // true, false, true leave status false.
                                for (String key : AppState.items.keySet()) {
                                    CartItem item = AppState.items.get(key);
                                    String id = UUID.randomUUID().toString();
                                    boolean insertSucces = dbHelper.insertProductOrder(database,
                                            orderId, id, item.getProductId(), item.getQuantity().toString(), item.getProductName(),
                                            item.getPrice(), item.getAmount(), "0");
                                    if (status)
                                        status = insertSucces;
                                }
                            }
                        }
                    }
                    // On success a sync job is scheduled and the sync flag is set. CLEAR_TOP
                    // brings an existing HomeActivity to the top and removes the activities above
                    // it, and this screen then finishes.
                    if (status) {
                        JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                        AppHelper.setNeedSync(OrderActivity.this, true);
                        Toast.makeText(OrderActivity.this, "Order Added Successfully", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // In the no-order path a failure closes the screen after the toast, while
                        // the dealer paths stay open and show a snackbar.
                        Toast.makeText(OrderActivity.this, "Error in Adding Order", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    // The dealer listener left this section GONE when the chosen dealer has no
                    // sub-dealers. In that case the order is stored against dealerId, and when the
                    // section is VISIBLE it is stored against subDealerId.
                    if (subDealerLayout.getVisibility() == View.GONE) {
                        orderType = "1";
                        // Rejects an empty id, the "-1" placeholder and the "-2" marker for an
                        // empty dealer table.
                        if (dealerId.equals("") || dealerId.equals(null) || dealerId.equals("-2") || (dealerId.equals("-1"))) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else if (dealerName.equals("Select Dealer")) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else {
                            // The dealer path stores dealerId in the slot used for the dealer and
                            // "0" in the slot where the no-order path stores the reason id.
                            status = dbHelper.insertOrder(database, orderId, "xxx", AppState.selectedId,
                                    longitude, latitude,accuracy, "0", orderType, dealerId, AppState.count.toString(),
                                    AppState.total, "0", String.valueOf(System.currentTimeMillis()));

                            if (status) {
                                if (AppState.items.size() > 0) {
                                    for (String key : AppState.items.keySet()) {
                                        CartItem item = AppState.items.get(key);
                                        String id = UUID.randomUUID().toString();
                                        boolean insertSucces = dbHelper.insertProductOrder(database,
                                                orderId, id, item.getProductId(), item.getQuantity().toString(), item.getProductName(),
                                                item.getPrice(), item.getAmount(), "0");
                                        if (status)
                                            status = insertSucces;
                                    }
                                }
                            } else {
                                snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Error in Adding Order",
                                                Snackbar.LENGTH_LONG);
                                snackbar.setAction("Dismiss", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.setActionTextColor(Color.RED);
                                snackbar.show();
                                return;
                            }

                            // status is false here only when a product row failed after the order
                            // row was written.
                            if (status) {
                                JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                                AppHelper.setNeedSync(OrderActivity.this, true);
                                Toast.makeText(OrderActivity.this, "Order Added Successfully", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Error in Adding Order",
                                                Snackbar.LENGTH_LONG);
                                snackbar.setAction("Dismiss", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.setActionTextColor(Color.RED);
                                snackbar.show();
                            }
                        }

                    } else if (subDealerLayout.getVisibility() == View.VISIBLE) {
                        // The dealer must pass the same checks as the dealer-only path before the
                        // sub-dealer selection is checked.
                        orderType = "1";
                        if (dealerId.equals("") || dealerId.equals(null) || dealerId.equals("-2") || (dealerId.equals("-1"))) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else if (dealerName.equals("Select Dealer")) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else if (subDealerId.equals("") || subDealerId.equals(null) || subDealerId.equals("-2") || (subDealerId.equals("-1"))) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Sub Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else if (subDealerList.equals("Select Sub Dealer")) {
                            snackbar = Snackbar
                                    .make(findViewById(android.R.id.content), "Select Dealer For Order",
                                            Snackbar.LENGTH_LONG);
                            snackbar.setAction("Dismiss", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                            snackbar.setActionTextColor(Color.RED);
                            snackbar.show();
                            return;
                        } else {

                            // In this path the sub-dealer's id, not the parent dealer's id, goes
                            // into the dealer slot of the order row.
                            status = dbHelper.insertOrder(database, orderId, "xxx", AppState.selectedId,
                                    longitude, latitude,accuracy, "0", orderType, subDealerId, AppState.count.toString(),
                                    AppState.total, "0", String.valueOf(System.currentTimeMillis()));
                            // Product rows follow the same rule as in the other paths: the first
                            // failure leaves status false.
                            if (status) {

                                if (AppState.items.size() > 0) {
                                    for (String key : AppState.items.keySet()) {
                                        CartItem item = AppState.items.get(key);
                                        String id = UUID.randomUUID().toString();
                                        boolean insertSucces = dbHelper.insertProductOrder(database,
                                                orderId, id, item.getProductId(), item.getQuantity().toString(), item.getProductName(),
                                                item.getPrice(), item.getAmount(), "0");
                                        if (status)
                                            status = insertSucces;
                                    }
                                }
                            } else {
                                snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Error in Adding Order",
                                                Snackbar.LENGTH_LONG);
                                snackbar.setAction("Dismiss", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.setActionTextColor(Color.RED);
                                snackbar.show();
                                return;
                            }

                            if (status) {
                                JobSchedulerHelper.scheduleDataSyncJob(getApplicationContext());
                                AppHelper.setNeedSync(OrderActivity.this, true);
                                Toast.makeText(OrderActivity.this, "Order Added Successfully", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(OrderActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Error in Adding Order",
                                                Snackbar.LENGTH_LONG);
                                snackbar.setAction("Dismiss", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.setActionTextColor(Color.RED);
                                snackbar.show();
                                return;
                            }

                        }
                    }


                }
            }
        });
    }


    /**
     * Shows only the reason section when the cart is empty. Otherwise it shows quantity, total,
     * dealer and sub-dealer, and the dealer listener later hides the sub-dealer section when the
     * chosen dealer has no children. onCreate calls this before setupDealerSpinner, so the
     * listener's choice is the one that stays.
     */
    private void updateVisibility() {
        if (AppState.count.equals(0)) {
            reasonLayout.setVisibility(View.VISIBLE);
            qtyLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
            dealerLayout.setVisibility(View.GONE);
            subDealerLayout.setVisibility(View.GONE);
        } else {
            reasonLayout.setVisibility(View.GONE);
            qtyLayout.setVisibility(View.VISIBLE);
            totalLayout.setVisibility(View.VISIBLE);
            dealerLayout.setVisibility(View.VISIBLE);
            subDealerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the dealer list, the "Select Reason" placeholder with id "-1" is added only when
     * reason rows exist. With three rows the spinner holds four entries. With no rows it holds a
     * single "-2" entry, which the done handler refuses.
     */
    private void setupReasonSpinner() {
        reasonList = dbHelper.getOrderReasons();
        if (reasonList.size() > 0) {
            reasonNames.add("Select Reason");
            reasonIds.add("-1");
            for (int i = 0; i < reasonList.size(); i++) {
                HashMap<String, String> reason = reasonList.get(i);
                reasonNames.add(reason.get("reason_name"));
                reasonIds.add(reason.get("reason_id"));
            }
        } else {
            reasonNames.add("No Order Reason Data Found");
            reasonIds.add("-2");
        }
        reasonAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, reasonNames);
        reasonAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        reasonSpinner.setAdapter(reasonAdapter);
        // Starts on position 0. The listener then stores that entry's id and name when the spinner
        // reports its selection, which gives reasonId and reasonName a value before the done
        // button reads them.
        reasonSpinner.setSelection(0);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    reasonId = reasonIds.get(position);
                    reasonName = reasonNames.get(position);


                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    // LOCATION STUFF

    protected void startLocationUpdates() {
        Log.d("Location", "Starting Location Updates");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The polling runnable replaces this text with "Finding Location..." on its next pass
            // while the service has no longitude.
            latLongText.setText("Location permission not granted");
        }else {
            refreshImage.startAnimation(rotateAnimation);
            if (!isServiceRunning(SyncLocationService.class)) {

                startService(new Intent(OrderActivity.this, SyncLocationService.class));
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startLocationUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                startLocationUpdates();


            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A large starting value stands until the service reports a real accuracy.
        accuracy = 100000;

        bindViews();
        updateVisibility();
        setupReasonSpinner();
        setupDealerSpinner();

        setTitle("Place Order");
        setupListeners();
        requestStoragePermissions();
        startLocationUpdates();
        // Every refreshDelay milliseconds this copies the service's static latitude, longitude and
        // accuracy once a longitude exists and stops the spinner. Otherwise it shows the waiting
        // text, which blocks the done button. It posts itself again on every run until onDestroy
        // removes the handler's callbacks.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(SyncLocationService.longitude!=null) {
                    refreshImage.clearAnimation();
                    latitude=SyncLocationService.latitude;
                    longitude=SyncLocationService.longitude;
                    accuracy=SyncLocationService.accuracy;
                    latLongText.setText("Lat: " + latitude + " Long: " + longitude);
                    accuracyText.setText("Accuracy : " + accuracy);
                }else {
                    refreshImage.startAnimation(rotateAnimation);
                    latLongText.setText("Finding Location...");
                    accuracyText.setText("Accuracy...");}
            locationRunnable = this;

            handler.postDelayed(locationRunnable, refreshDelay);
            }
        }, refreshDelay);
        // The listener belongs to the spinner, so it stays in place when the dealer listener swaps
        // in a new sub-dealer adapter. The position indexes subDealerIds and subDealerNames, which
        // both start with the placeholder.
        subDealerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                try {
                    subDealerId = subDealerIds.get(pos);
                    subDealerName = subDealerNames.get(pos);
                    Log.d("sub_dealer_sid", "subdealer" + subDealerId);

                } catch (IndexOutOfBoundsException e) {
                    Log.d("sub_dealer_sid", "subdealer" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Cleared when the sub-dealer spinner has no selection, such as when its adapter
                // holds no entries.
                subDealerId = null;
            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stop the repeating location refresh once the screen is gone
        handler.removeCallbacksAndMessages(null);

    }
}
