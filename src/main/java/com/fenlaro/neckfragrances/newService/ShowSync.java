/*
 * Downloads reference and history data for the signed-in employee from the server into the local
 * SQLite database, uploads records captured on the device, and shows each item's outcome by hiding
 * its spinner and showing a done or error icon. onCreate binds the views, opens one writable
 * database handle and then calls every sync and upload method in turn; each of them posts a
 * request with the employee id and does its work in the reply listener. The download listeners all
 * parse a JSON array, write each element through AppDatabaseHelper on the shared handle, and track
 * a per-step success flag that picks the icon. Shops and orders upload one record per request,
 * chaining through shopIndex and orderIndex until the helper returns null, while failure flags
 * carry across that chain and decide the final icon.
 */
package com.fenlaro.neckfragrances.newService;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields: one spinner and one status image per step, the shared database
 * handle, upload cursors and failure flags, plus many String fields that each download loop
 * overwrites row by row.
 */
public class ShowSync extends AppCompatActivity {
    /**
     * Set to the activity itself in onCreate, so appContext and this refer to the same object
     * wherever either one is passed to AppHelper, ApiRequests or the database helper.
     */
    Context appContext;
    /**
     * Writable handle opened once in onCreate and used by every download listener and by the
     * location upload. The shop, beat and order upload listeners open their own local handles
     * instead.
     */
    SQLiteDatabase db;
    /**
     * Created in onCreate with this activity as its context. It supplies both the insert and
     * update calls used by the downloads and the JSON builders used by the uploads.
     */
    public AppDatabaseHelper dbHelper;
    /**
     * Spinners for the download and upload steps. Each listener hides its spinner only when it
     * reaches a branch that sets the matching image, so a step whose reply is never handled keeps
     * spinning.
     */
    ProgressBar typesProgress, brandsProgress, productsProgress, categoriesProgress, reasonProgress,
            retailerProgress, ordersProgress, orderDescProgress, uploadOrderProgress, uploadLocationProgress,
            uploadShopProgress, uploadBitsProgress ,expenseTypeProgress;
    /**
     * Status images paired with the spinners. They are made visible and given either ic_done or
     * ic_error, and bindViews must have assigned them before any listener touches them.
     */
    ImageView uploadOrderImage, uploadLocationImage, uploadShopImage, uploadBitsImage,stateImage, hqImage, districtImage,
            townImage, typeImage, brandsImage, productsImage, categoryImage, reasonImage,
            dealersImage, helpTicketImage, retailerImage, orderImage, orderDescImage,beatsImage, expenseTypeImage;
    /**
     * More step spinners, matched by name to stateImage, hqImage, districtImage, dealersImage,
     * beatsImage, townImage and helpTicketImage in the listeners.
     */
    ProgressBar stateProgress, hqProgress, districtProgress, dealersProgress,beatsProgress,townProgress,helpTicketProgress;
    /**
     * Status image for the expense upload. uploadExpenses switches it to done or error.
     */
    ImageView addExpenseImage;
    /**
     * Spinner for the expense upload. It stays visible if the file upload reports an error through
     * onError, because that path does not touch the views.
     */
    ProgressBar addExpenseProgress;

    /**
     * Position handed to expenseJsonAt. onCreate sets it to 0, and uploadExpenses sends a single
     * request using it without changing it.
     */
    private Integer expenseIndex;

    // data holders
    private String stateId;
    /**
     * These holders, like stateId above, are overwritten for each element a download loop reads.
     * Once a loop ends they hold only the last element parsed, so their values are meaningful only
     * inside the iteration that set them.
     */
    private String stateName;
    private String districtId;
    private String districtName;
    /**
     * Read from each district's hq_id key and parsed to an int as the district's parent
     * headquarter in insertDistrict and updateDistrict.
     */
    private String districtHqId;
    private String hqName;
    private String hqId;
    /**
     * Parsed to an int and passed as the state a headquarter belongs to. A non-numeric value skips
     * both the insert and the update for that headquarter.
     */
    private String hqStateId;
    private String townId;
    private String townName;
    /**
     * Parent district of a town. It is parsed to an int alongside townId, and if either parse
     * fails the whole row is skipped.
     */
    private String townDistrictId;
    private String productId;
    private String productName;
    private String productMrp;
    /**
     * Kept as the raw string from product_image and passed unchanged to insertProduct and
     * updateProduct.
     */
    private String productImage;
    private String productTypeId;
    private String productTypeName;
    /**
     * Product type a downloaded brand belongs to. It is parsed to an int for both the brand insert
     * and the brand update.
     */
    private String brandProductTypeId;
    private String brandName;
    private String productPtr;
    /**
     * Price strings are not parsed in this class. product_mrp, product_ptr and product_pts reach
     * the helper as the exact text in the reply.
     */
    private String productPts;
    private String productBrandId;
    private String brandId;
    private String dealerCode;
    private String dealerName;
    private String dealerParentId;
    private String bitCode;
    /**
     * Town of a downloaded beat. It is the only beat value parsed to a number, so a bad town id is
     * the only reason a beat row is skipped without marking failure.
     */
    private String bitTownId;
    private String bitName;
    private String shopCode;
    private String shopName;
    private String shopAddress;
    private String shopPincode;
    private String shopGstNumber;
    private String shopLandline;
    private String shopMobile;
    private String shopExtraInfo;
    private String shopExtraNote;
    private String shopLatitude;
    /**
     * Latitude and longitude strings go through Double.parseDouble before insertShop, so a shop
     * with a non-numeric coordinate is not stored and does not turn its icon to error.
     */
    private String shopLongitude;
    private String shopType;
    private String shopCategory;
    /**
     * Beat reference of a shop, passed as text into insertShop.
     */
    private String shopBit;
    private String shopCategoryId;
    private String shopCategoryName;
    private String reasonId;
    private String reasonName;
    /**
     * The order's call_code. The insert is skipped without any failure being recorded when this
     * text equals "null", which is what org.json's getString returns for a JSON null.
     */
    private String orderCallCode;
    private String selfiePic;
    private String orderLatitude;
    private String orderLongitude;
    /**
     * Parsed with Float.parseFloat for insertOrder, while the order's coordinates and grand total
     * are parsed as doubles.
     */
    private String accuracy;
    private String orderDealerCode;
    private String totalQuantity;
    private String grandTotal;
    private String orderReason;
    private String productOrderType;
    /**
     * Passed unchanged as the last argument of insertOrder.
     */
    private String callTime;
    private String orderShopId;
    /**
     * call_code of an order detail row. Detail rows are stored against the call code, without
     * checking whether the matching order header exists locally.
     */
    private String orderDetailCallCode;
    private String orderCode;
    private String orderProductId;
    private String orderQuantity;
    private String orderMrp;
    private String orderTotalPtr;
    private String orderPts;
    /**
     * The JSON for the order currently being uploaded. uploadOrders replaces it on every step of
     * the chain and stops when the helper returns null.
     */
    private JSONObject pendingOrder;

    /**
     * Filled from each help ticket element. After the loop these fields hold only the last ticket
     * in the reply.
     */
    private String ticketEmployeeName;
    private String ticketNumber;
    private String ticketEmployeeCode;
    private String ticketSubject;
    private String ticketDepartment;
    private String ticketMessage;
    private String ticketEmployeeImage;
    private String ticketStatus;
    private String ticketReply;

    /**
     * Cursors for the one-at-a-time uploads. Each one goes up by one after every reply, whether
     * that reply succeeded, failed or could not be parsed. onCreate sets both to 0, so each new
     * screen starts from the first pending record.
     */
    private Integer orderIndex;
    private Integer shopIndex;
    /**
     * Failure flags that decide the final upload icons. onCreate resets only the order, shop and
     * beat flags; expenseUploadFailed starts false only because a new instance's boolean fields
     * default to false. A flag set by one shop or order reply stays set for the rest of that
     * chain.
     */
    private boolean orderUploadFailed, shopUploadFailed, bitUploadFailed, expenseUploadFailed;

    static {
        // Lets AppCompat inflate vector drawables through resource lookups on older platform
        // versions, which matters here because ic_done and ic_error are loaded with
        // ContextCompat.getDrawable.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later AppHelper and ApiRequests call that takes appContext relies on this line
        // running first.
        appContext = this;
        setContentView(R.layout.activity_show_sync);
        // getSupportActionBar returns null when the theme has no action bar, so this line needs a
        // theme that supplies one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = new AppDatabaseHelper(this);
        // The one shared writable handle. It must be open before any download listener runs, since
        // they all write through it.
        db = dbHelper.getWritableDatabase();
        // The flags and cursors are reset before the upload methods run, so each upload chain
        // starts at index 0 with no failure recorded.
        orderUploadFailed = false;
        shopUploadFailed = false;
        bitUploadFailed = false;
        orderIndex = 0;
        shopIndex = 0;
        expenseIndex = 0;
        // Must come before every sync and upload call, because their listeners and the empty-data
        // branches of the uploads write straight to the spinner and image fields.
        bindViews();
        setTitle("Data Synchronization");
        // Each method below builds its request and hands the reply to a listener. This method does
        // not wait on any listener, so the uploads are started right after the downloads are
        // requested.
        syncTarget();
        syncStates();
        syncHeadquarters();
        syncDistricts();
        syncTowns();
        syncProducts();
        syncBrands();
        syncProductTypes();
        syncShopCategories();
        syncReasons();
        syncDealers();
        syncBits();
        syncShops();
        syncExpenseTypes();
        syncHelpTickets();
        syncOrders();
        syncOrderDetails();
        // The uploads that chain or check for pending rows decide "nothing to send" right here:
        // when their helper returns null, the done icon is shown at once, without any request.
        uploadBits();
        uploadShops();
        uploadExpenses();
        uploadLocations();
        uploadOrders();
    }

    // TARGET
    private void syncTarget() {
        // Only the employee id is sent. If putting it fails, the request still goes out with an
        // empty body.
        JSONObject target_params = new JSONObject();
        try {
            target_params.put("Empid", AppHelper.getId(appContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This step has no spinner or image of its own. On an error reply, or when sell or target
        // is missing, nothing is stored and no view changes.
        ApiRequests.postRequest(appContext,0, AppHelper.buildApiUrl("get_target"), target_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        String sell = response.getString("sell");
                        String target = response.getString("target");
                        Log.d("FoundID", "Sell: " + sell + " Target: " + target);
                        // Both numbers are kept in one string as target, a dash, then sell. For
                        // example, target "5000" with sell "3200" is saved as "5000-3200", and
                        // anyone reading it must split on the dash in that order.
                        AppHelper.setSalesTarget(appContext, target + "-" + sell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // STATE
    private void syncStates() {
        JSONObject state_params = new JSONObject();
        try {
            // Every download sends this same single field, Empid, taken from AppHelper.getId at
            // the time the request is built.
            state_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_state"), state_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with error true shows the error icon at once and writes nothing to
                    // the states table.
                    if (response.getBoolean("error")) {
                        stateProgress.setVisibility(View.GONE);
                        stateImage.setVisibility(View.VISIBLE);
                        stateImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        // Starts true and becomes false as soon as one insert reports failure.
                        // After that no later row can set it back, so a single failed insert gives
                        // the whole step the error icon.
                        Boolean insertionsSuccessful = true;
                        JSONArray stateArray = response.getJSONArray("state");
                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject state_data = stateArray.getJSONObject(i);
                            // getString throws JSONException for a missing key, which leaves the
                            // loop for the outer catch. Rows already written stay written, and the
                            // spinner is left as it was.
                            stateId = state_data.getString("state_id");
                            stateName = state_data.getString("state_name");

                            try {
                                // Each state is first inserted and then updated with the same
                                // values, so a row that already exists still gets the latest name.
                                // Only the insert's return value counts toward the icon; the
                                // update result is ignored.
                                boolean insertSuccess = dbHelper.insertState(db,
                                        Integer.parseInt(stateId), stateName);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }

                                dbHelper.updateState(db, Integer.parseInt(stateId), stateName);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Which icon appears depends only on the insert results. An empty state
                        // array still counts as success and shows the done icon.
                        if (insertionsSuccessful) {
                            stateProgress.setVisibility(View.GONE);
                            stateImage.setVisibility(View.VISIBLE);
                            stateImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            stateProgress.setVisibility(View.GONE);
                            stateImage.setVisibility(View.VISIBLE);
                            stateImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // HQ
    private void syncHeadquarters() {
        JSONObject hq_params = new JSONObject();
        try {
            hq_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_headquarter"), hq_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject hqsResponse) {
                try {
                    // An error reply stops here: nothing is written to the database and the error
                    // icon replaces the spinner.
                    if (hqsResponse.getBoolean("error")) {
                        hqProgress.setVisibility(View.GONE);
                        hqImage.setVisibility(View.VISIBLE);
                        hqImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // Headquarters are read from the headquarter array, each element carrying
                        // hq_id, hq_name and state_id.
                        JSONArray hqArray = hqsResponse.getJSONArray("headquarter");
                        for (int i = 0; i < hqArray.length(); i++) {
                            JSONObject hq = hqArray.getJSONObject(i);
                            hqId = hq.getString("hq_id");
                            hqName = hq.getString("hq_name");
                            hqStateId = hq.getString("state_id");

                            try {
                                // Both ids are parsed inside this call, and either one failing
                                // throws before anything is inserted. The update that follows runs
                                // only when the insert call returned normally.
                                boolean insertSuccess = dbHelper.insertHeadquarter(db, Integer.parseInt(hqId), hqName, Integer.parseInt(hqStateId));
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                                // Runs even when the insert returned false, so an existing
                                // headquarter still gets its name and state refreshed.
                                dbHelper.updateHeadquarter(db, Integer.parseInt(hqId), hqName, Integer.parseInt(hqStateId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // Example: three headquarters where the second insert returns false show
                        // the error icon, even though all three rows go through updateHeadquarter.
                        if (insertionsSuccessful) {
                            hqProgress.setVisibility(View.GONE);
                            hqImage.setVisibility(View.VISIBLE);
                            hqImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            hqProgress.setVisibility(View.GONE);
                            hqImage.setVisibility(View.VISIBLE);
                            hqImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // DISTRICT
    private void syncDistricts() {
        JSONObject district_params = new JSONObject();
        try {
            district_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Districts follow the same insert-then-update pattern, with each district linked to a
        // headquarter through hq_id.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_district"), district_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject districtResponse) {
                try {
                    if (districtResponse.getBoolean("error")) {
                        districtProgress.setVisibility(View.GONE);
                        districtImage.setVisibility(View.VISIBLE);
                        districtImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // If the reply lacks the district key, getJSONArray throws into the outer
                        // catch and the district spinner stays visible.
                        JSONArray districtArray = districtResponse.getJSONArray("district");
                        for (int i = 0; i < districtArray.length(); i++) {
                            JSONObject district = districtArray.getJSONObject(i);
                            districtId = district.getString("district_id");
                            districtName = district.getString("district_name");
                            districtHqId = district.getString("hq_id");

                            try {
                                // The district id and the parent hq id must both parse as
                                // integers, or the row is skipped entirely and no failure is
                                // recorded.
                                boolean insertSuccess = dbHelper.insertDistrict(db,
                                        Integer.parseInt(districtId), districtName, Integer.parseInt(districtHqId));
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }

                                // updateDistrict rewrites the name and parent for the id just
                                // inserted, keeping the local row in line with the server.
                                dbHelper.updateDistrict(db, Integer.parseInt(districtId), districtName,
                                        Integer.parseInt(districtHqId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only a false return from insertDistrict can produce the error icon here;
                        // parse failures cannot.
                        if (insertionsSuccessful) {
                            districtProgress.setVisibility(View.GONE);
                            districtImage.setVisibility(View.VISIBLE);
                            districtImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            districtProgress.setVisibility(View.GONE);
                            districtImage.setVisibility(View.VISIBLE);
                            districtImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // TOWN
    private void syncTowns() {
        JSONObject town_params = new JSONObject();
        try {
            town_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Towns are fetched under get_town and linked to their districts through district_id.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_town"), town_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject townsResponse) {
                try {
                    if (townsResponse.getBoolean("error")) {
                        townProgress.setVisibility(View.GONE);
                        townImage.setVisibility(View.VISIBLE);
                        townImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // The array key is town. The other keys read below are town_id, town_name
                        // and district_id.
                        JSONArray townArray = townsResponse.getJSONArray("town");
                        for (int i = 0; i < townArray.length(); i++) {
                            JSONObject town = townArray.getJSONObject(i);
                            townId = town.getString("town_id");
                            townName = town.getString("town_name");
                            townDistrictId = town.getString("district_id");

                            try {
                                // Same rules as the other location levels: both ids must be
                                // integers, and the insert's boolean alone decides success.
                                boolean insertSuccess = dbHelper.insertTown(db,
                                        Integer.parseInt(townId), townName, Integer.parseInt(townDistrictId));
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }

                                // Keeps an existing town's name and district up to date, since the
                                // insert call's result does not stop the update from running.
                                dbHelper.updateTown(db,  Integer.parseInt(townId), townName,
                                        Integer.parseInt(townDistrictId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            townProgress.setVisibility(View.GONE);
                            townImage.setVisibility(View.VISIBLE);
                            townImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            townProgress.setVisibility(View.GONE);
                            townImage.setVisibility(View.VISIBLE);
                            townImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // PRODUCT
    private void syncProducts() {
        JSONObject product_params = new JSONObject();
        try {
            product_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Product sync handles only non-error replies. When error is true, neither the spinner nor
        // the products image is changed.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_product"), product_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Boolean insertionsSuccessful = true;
                        // The array key is Product, with a capital P.
                        JSONArray productArray = response.getJSONArray("Product");
                        for (int i = 0; i < productArray.length(); i++) {
                            JSONObject product = productArray.getJSONObject(i);

                            productId = product.getString("product_id");
                            productName = product.getString("product_name");
                            productImage = product.getString("product_image");
                            productMrp = product.getString("product_mrp");
                            productPtr = product.getString("product_ptr");
                            productPts = product.getString("product_pts");
                            productBrandId = product.getString("brand_id");

                            try {
                                // The product id is the only value parsed; prices, the image and
                                // brand_id go in as strings. The brand id is not checked against
                                // the brand table here.
                                if (dbHelper.insertProduct(db, Integer.parseInt(productId), productName,
                                        productImage, productMrp, productPtr, productPts, productBrandId)) {
                                    stateProgress.setVisibility(View.GONE);
                                } else {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Kept in its own try so the update is attempted even when the insert
                            // call threw. Because both calls parse the same productId, a bad id
                            // makes both fail.
                            try {
                                dbHelper.updateProduct(db, Integer.parseInt(productId), productName,
                                        productImage, productMrp, productPtr, productPts, productBrandId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty Product array leaves the flag true and shows the done icon.
                        if (insertionsSuccessful) {
                            productsProgress.setVisibility(View.GONE);
                            productsImage.setVisibility(View.VISIBLE);
                            productsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            productsProgress.setVisibility(View.GONE);
                            productsImage.setVisibility(View.VISIBLE);
                            productsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // BRAND
    private void syncBrands() {
        JSONObject brand_params = new JSONObject();
        try {
            brand_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Brands come from get_product_brand. As with products, an error reply leaves this step's
        // spinner showing.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_product_brand"), brand_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Boolean insertionsSuccessful = true;
                        // Each brand element supplies brand_id, brand_name and product_type_id.
                        JSONArray brandArray = response.getJSONArray("brand");
                        for (int i = 0; i < brandArray.length(); i++) {
                            JSONObject brand = brandArray.getJSONObject(i);

                            brandId = brand.getString("brand_id");
                            brandName = brand.getString("brand_name");
                            brandProductTypeId = brand.getString("product_type_id");

                            try {
                                // A false return here marks the step as failed, but the separate
                                // update below still runs for the same brand.
                                boolean insertSuccess = dbHelper.insertProductBrand(db,
                                        Integer.parseInt(brandId), brandName, Integer.parseInt(brandProductTypeId));
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Parses both ids again, so a value that broke the insert also
                                // breaks the update and the row is left unchanged.
                                dbHelper.updateProductBrand(db, Integer.parseInt(brandId), brandName,
                                        Integer.parseInt(brandProductTypeId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            brandsProgress.setVisibility(View.GONE);
                            brandsImage.setVisibility(View.VISIBLE);
                            brandsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            brandsProgress.setVisibility(View.GONE);
                            brandsImage.setVisibility(View.VISIBLE);
                            brandsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // PRODUCT TYPE
    private void syncProductTypes() {
        JSONObject pt_params = new JSONObject();
        try {
            pt_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Product types come from get_product_type, and an error reply gets no icon change.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_product_type"), pt_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Boolean insertionsSuccessful = true;
                        // The array key is Product_type, and each element's name is under
                        // product_type.
                        JSONArray pt_Array = response.getJSONArray("Product_type");
                        for (int i = 0; i < pt_Array.length(); i++) {
                            JSONObject pt = pt_Array.getJSONObject(i);

                            productTypeId = pt.getString("product_type_id");
                            productTypeName = pt.getString("product_type");

                            try {
                                // Insert and update share one try, so a non-numeric
                                // product_type_id skips both calls for that element.
                                boolean insertSuccess = dbHelper.insertProductType(db,
                                        Integer.parseInt(productTypeId), productTypeName);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }

                                dbHelper.updateProductType(db, Integer.parseInt(productTypeId), productTypeName);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The result is shown on typeImage with the typesProgress spinner.
                        if (insertionsSuccessful) {
                            typesProgress.setVisibility(View.GONE);
                            typeImage.setVisibility(View.VISIBLE);
                            typeImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            typesProgress.setVisibility(View.GONE);
                            typeImage.setVisibility(View.VISIBLE);
                            typeImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // SHOP CATEGORY
    private void syncShopCategories() {
        JSONObject category_params = new JSONObject();
        try {
            category_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shop categories come from get_shop_category. Unlike products and brands, an error reply
        // shows the error icon here.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_shop_category"), category_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("error")) {
                        categoriesProgress.setVisibility(View.GONE);
                        categoryImage.setVisibility(View.VISIBLE);
                        categoryImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // The category array is read from the key named state in this reply, and
                        // each element gives shop_category_id and shop_category.
                        JSONArray categoryArray = response.getJSONArray("state");
                        for (int i = 0; i < categoryArray.length(); i++) {
                            JSONObject category = categoryArray.getJSONObject(i);
                            shopCategoryId = category.getString("shop_category_id");
                            shopCategoryName = category.getString("shop_category");

                            try {
                                // Inserted and then updated by id, so repeated syncs keep each
                                // category's name current.
                                boolean insertSuccess = dbHelper.insertCategory(db,
                                        Integer.parseInt(shopCategoryId), shopCategoryName);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }

                                dbHelper.updateCategory(db, Integer.parseInt(shopCategoryId), shopCategoryName);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty array counts as success and shows the done icon.
                        if (insertionsSuccessful) {
                            categoriesProgress.setVisibility(View.GONE);
                            categoryImage.setVisibility(View.VISIBLE);
                            categoryImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            categoriesProgress.setVisibility(View.GONE);
                            categoryImage.setVisibility(View.VISIBLE);
                            categoryImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // REASON
    private void syncReasons() {
        JSONObject reason_params = new JSONObject();
        try {
            reason_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Order reasons come from get_reason, and an error reply shows the error icon straight
        // away.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_reason"), reason_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("error")) {
                        reasonProgress.setVisibility(View.GONE);
                        reasonImage.setVisibility(View.VISIBLE);
                        reasonImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // The array key is Reason, and each element carries reason_id and reason.
                        JSONArray reasonArray = response.getJSONArray("Reason");
                        for (int i = 0; i < reasonArray.length(); i++) {
                            JSONObject reason = reasonArray.getJSONObject(i);
                            reasonId = reason.getString("reason_id");
                            reasonName = reason.getString("reason");

                            try {
                                // Insert and update sit in separate try blocks, but both parse
                                // reasonId, so a bad id fails both.
                                boolean insertSuccess = dbHelper.insertOrderReason(db,
                                        Integer.parseInt(reasonId), reasonName);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            try {
                                dbHelper.updateOrderReason(db, Integer.parseInt(reasonId), reasonName);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            reasonProgress.setVisibility(View.GONE);
                            reasonImage.setVisibility(View.VISIBLE);
                            reasonImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            reasonProgress.setVisibility(View.GONE);
                            reasonImage.setVisibility(View.VISIBLE);
                            reasonImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // DEALER
    private void syncDealers() {
        JSONObject dealer_params = new JSONObject();
        try {
            dealer_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_dealer"), dealer_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An error reply returns before clearDealers, so the existing local dealers
                    // are kept.
                    if (response.getBoolean("error")) {
                        dealersImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                        dealersProgress.setVisibility(View.GONE);
                        dealersImage.setVisibility(View.VISIBLE);
                        return;
                    }
                    Boolean insertionsSuccessful = true;
                    JSONArray dealerArray = response.getJSONArray("dealer");
                    // Logs the whole dealer array as JSON under the tag alex ShowSync---, which
                    // writes every dealer record to the device log.
                    Log.d("alex ShowSync---", new Gson().toJson(dealerArray));
                    // The dealer table is cleared before the loop, so after a successful reply it
                    // holds only what this reply lists; an empty array leaves no dealers at all.
                    // If an element fails to parse partway through, the outer catch leaves only
                    // the dealers inserted before it.
                    dbHelper.clearDealers(db);
                    for (int i = 0; i < dealerArray.length(); i++) {
                        JSONObject dealer = dealerArray.getJSONObject(i);
                        dealerCode = dealer.getString("dealer_code");
                        dealerName = dealer.getString("dealer_name");
                        dealerParentId = dealer.getString("dealer_parent_id");
                        // dealer_type is read into a local and passed straight to insertDealer; no
                        // holder field keeps it.
                        String dealerType = dealer.getString("dealer_type");

                        try {
                            // Dealer codes and parent ids stay strings, so nothing here can throw
                            // a parse error. The broad catch still keeps one failing helper call
                            // from stopping the loop, and such a failure is not counted against
                            // the icon.
                            boolean insertSuccess = dbHelper.insertDealer(db, dealerCode, dealerName,
                                    dealerParentId, dealerType);
                            if (!insertSuccess) {
                                insertionsSuccessful = false;
                            }
                            // Runs right after a fresh insert into a just-cleared table with the
                            // same name, so it changes the row only if insertDealer stored
                            // something different.
                            dbHelper.updateDealerName(db, dealerCode, dealerName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (insertionsSuccessful) {
                        dealersProgress.setVisibility(View.GONE);
                        dealersImage.setVisibility(View.VISIBLE);
                        dealersImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_done));
                    } else {
                        dealersProgress.setVisibility(View.GONE);
                        dealersImage.setVisibility(View.VISIBLE);
                        dealersImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // BITS
    private void syncBits() {
        JSONObject bits_params = new JSONObject();
        try {
            bits_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Beats are downloaded from get_bits. This step alone also shows the error icon when the
        // reply cannot be parsed.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_bits"), bits_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("error")) {
                        beatsProgress.setVisibility(View.GONE);
                        beatsImage.setVisibility(View.VISIBLE);
                        beatsImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        // The array key is bits, and each element gives bit_code, town_id and
                        // bit_name.
                        JSONArray bitArray = response.getJSONArray("bits");
                        Boolean insertionsSuccessful = true;
                        for (int i = 0; i < bitArray.length(); i++) {
                            JSONObject bit = bitArray.getJSONObject(i);
                            bitCode = bit.getString("bit_code");
                            bitTownId = bit.getString("town_id");
                            bitName = bit.getString("bit_name");

                            try {
                                // Each downloaded beat is stored with the literal 1 as its third
                                // argument. No update follows, so whatever insertBeat does with an
                                // existing code decides whether that row changes.
                                boolean insertSuccess = dbHelper.insertBeat(db, bitCode, bitName, 1,
                                        Integer.parseInt(bitTownId));
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            beatsProgress.setVisibility(View.GONE);
                            beatsImage.setVisibility(View.VISIBLE);
                            beatsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            beatsProgress.setVisibility(View.GONE);
                            beatsImage.setVisibility(View.VISIBLE);
                            beatsImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    beatsProgress.setVisibility(View.GONE);
                    beatsImage.setVisibility(View.VISIBLE);
                    beatsImage.setImageDrawable(ContextCompat.
                            getDrawable(ShowSync.this,R.drawable.ic_error));
                }
            }
        });
    }

    private void syncShops() {
        JSONObject shop_params = new JSONObject();
        try {
            shop_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shops come from get_shop, and their status is shown on the retailer spinner and image.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_shop"), shop_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject shopResponse) {
                try {
                    if (shopResponse.getBoolean("error")) {
                        retailerProgress.setVisibility(View.GONE);
                        retailerImage.setVisibility(View.VISIBLE);
                        retailerImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        // The array key is shops. Every key read below must be present, because
                        // getString throws on a missing key and that ends the loop.
                        JSONArray shopArray = shopResponse.getJSONArray("shops");
                        for (int i = 0; i < shopArray.length(); i++) {
                            JSONObject shop = shopArray.getJSONObject(i);

                            shopCode = shop.getString("shop_code");
                            shopName = shop.getString("shop_name");
                            shopAddress = shop.getString("shop_address");
                            shopPincode = shop.getString("pincode");
                            shopMobile = shop.getString("shop_mobile");
                            shopLandline = shop.getString("shop_landline");
                            shopGstNumber = shop.getString("gst_number");
                            // The downloaded shops carry no extra info or note, so both holders
                            // are set to null for each element rather than keeping a previous
                            // row's values.
                            shopExtraInfo = null;
                            shopExtraNote = null;
                            shopBit = shop.getString("bit");
                            shopLatitude = shop.getString("latitude");
                            shopLongitude = shop.getString("longitude");
                            shopType = shop.getString("shop_type");
                            shopCategory = shop.getString("shop_category");

                            try {
                                // Shops are inserted only, with no update, and with 1 as the final
                                // argument. Latitude and longitude must parse as doubles, or the
                                // shop is skipped without marking failure.
                                boolean insertSuccess = dbHelper.insertShop(db,
                                        shopCode, shopName, shopAddress, shopPincode, shopMobile,
                                        shopLandline, shopGstNumber, shopExtraInfo, shopExtraNote, shopBit,Double.parseDouble(shopLatitude), Double.parseDouble(shopLongitude), shopType, shopCategory, 1);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only insertShop returning false gives the error icon. Rows skipped for
                        // bad coordinates still allow the done icon.
                        if (insertionsSuccessful) {
                            retailerProgress.setVisibility(View.GONE);
                            retailerImage.setVisibility(View.VISIBLE);
                            retailerImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            retailerProgress.setVisibility(View.GONE);
                            retailerImage.setVisibility(View.VISIBLE);
                            retailerImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // EXPENSE TYPE
    private void syncExpenseTypes() {
        JSONObject expense_type_params = new JSONObject();
        try {
            expense_type_params.put("Empid", AppHelper.getId(appContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Expense types use appContext for the id and request. The reply array is expense_data.
        ApiRequests.postRequest(appContext,0, AppHelper.buildApiUrl("get_expense_type"), expense_type_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("error")) {
                        expenseTypeProgress.setVisibility(View.GONE);
                        expenseTypeImage.setVisibility(View.VISIBLE);
                        expenseTypeImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        Boolean insertionsSuccessful = true;
                        JSONArray expenseTypeArray = response.getJSONArray("expense_data");
                        for (int i = 0; i < expenseTypeArray.length(); i++) {
                            JSONObject expenseType = expenseTypeArray.getJSONObject(i);
                            // The id and name are locals here, not holder fields, because nothing
                            // after the insert needs them.
                            String expenseTypeId = expenseType.getString("expense_type_id");
                            String expenseTypeName = expenseType.getString("expense_type_name");

                            try {
                                // Insert only, with no follow-up update. A non-numeric
                                // expense_type_id skips that type without turning the icon to
                                // error.
                                boolean insertSuccess = dbHelper.insertExpenseType(db,
                                        Integer.parseInt(expenseTypeId), expenseTypeName);
                                if (!insertSuccess) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            expenseTypeProgress.setVisibility(View.GONE);
                            expenseTypeImage.setVisibility(View.VISIBLE);
                            expenseTypeImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            expenseTypeProgress.setVisibility(View.GONE);
                            expenseTypeImage.setVisibility(View.VISIBLE);
                            expenseTypeImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // HELP TICKETS
    private void syncHelpTickets() {
        JSONObject ticket_params = new JSONObject();
        try {
            ticket_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Help tickets come from help_ticket_list, and both an error reply and a parse failure
        // show the error icon.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("help_ticket_list"), ticket_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("error")) {
                        helpTicketProgress.setVisibility(View.GONE);
                        helpTicketImage.setVisibility(View.VISIBLE);
                        helpTicketImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        // The ticket array is read from the key bits. Each element must carry
                        // every ht_ key below plus status and ha_reply, or the whole step falls
                        // into the catch.
                        JSONArray ticketArray = response.getJSONArray("bits");
                        Boolean insertionsSuccessful = true;
                        // The loop only copies each ticket's fields into the ticket holders;
                        // nothing in it writes to the database.
                        for (int i = 0; i < ticketArray.length(); i++) {
                            JSONObject ticket = ticketArray.getJSONObject(i);
                            ticketEmployeeName = ticket.getString("ht_employee_name");
                            ticketNumber = ticket.getString("ht_ticket_no");
                            ticketEmployeeCode = ticket.getString("ht_employee_code");
                            ticketSubject = ticket.getString("ht_employee_subject");
                            ticketDepartment = ticket.getString("ht_department");
                            ticketMessage = ticket.getString("ht_employee_message");
                            ticketEmployeeImage = ticket.getString("ht_employee_image");
                            ticketStatus = ticket.getString("status");
                            ticketReply = ticket.getString("ha_reply");
                        }
                        // insertionsSuccessful is never cleared in this method, so any non-error
                        // reply that parses fully ends with the done icon.
                        if (insertionsSuccessful) {
                            helpTicketProgress.setVisibility(View.GONE);
                            helpTicketImage.setVisibility(View.VISIBLE);
                            helpTicketImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            helpTicketProgress.setVisibility(View.GONE);
                            helpTicketImage.setVisibility(View.VISIBLE);
                            helpTicketImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    helpTicketProgress.setVisibility(View.GONE);
                    helpTicketImage.setVisibility(View.VISIBLE);
                    helpTicketImage.setImageDrawable(ContextCompat.
                            getDrawable(ShowSync.this,R.drawable.ic_error));
                }
            }
        });
    }

    // ORDERS
    private void syncOrders() {
        JSONObject order_params = new JSONObject();
        try {
            order_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Order history comes from get_order. An error reply leaves the orders spinner showing.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_order"), order_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Boolean insertionsSuccessful = true;
                        // Each element of order describes a single call: its shop, location,
                        // dealer, totals, reason and time.
                        JSONArray orderArray = response.getJSONArray("order");
                        for (int i = 0; i < orderArray.length(); i++) {
                            JSONObject order = orderArray.getJSONObject(i);
                            orderCallCode = order.getString("call_code");
                            selfiePic = order.getString("selfie_pic");
                            orderShopId = order.getString("shop_id");
                            orderLatitude = order.getString("latitude");
                            orderLongitude = order.getString("longitude");
                            accuracy = order.getString("accuracy");
                            orderDealerCode = order.getString("dealer_code");
                            totalQuantity = order.getString("total_quantity");
                            grandTotal = order.getString("grand_total");
                            orderReason = order.getString("reason");
                            productOrderType = order.getString("product_order_type");
                            callTime = order.getString("call_time");

                            try {
                                // The condition short-circuits, so insertOrder runs only for a
                                // call code other than the text "null", and only a false return
                                // marks failure. Note the argument order is longitude then
                                // latitude, and the status is passed as the string "1".
                                if (!orderCallCode.equals("null") && !orderCallCode.equals(null)
                                        && !dbHelper.insertOrder(db, orderCallCode, selfiePic, orderShopId,
                                        Double.parseDouble(orderLongitude), Double.parseDouble(orderLatitude),
                                        Float.parseFloat(accuracy), "1", productOrderType, orderDealerCode,
                                        totalQuantity, Double.parseDouble(grandTotal), orderReason, callTime)) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The done icon appears when every insert that was reached returned true,
                        // including when every element was skipped for a "null" call code.
                        if (insertionsSuccessful) {
                            ordersProgress.setVisibility(View.GONE);
                            orderImage.setVisibility(View.VISIBLE);
                            orderImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            ordersProgress.setVisibility(View.GONE);
                            orderImage.setVisibility(View.VISIBLE);
                            orderImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ORDER DETAILS
    private void syncOrderDetails() {
        JSONObject order_details_params = new JSONObject();
        try {
            order_details_params.put("Empid", AppHelper.getId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Order line items come from get_order_details. Their array also uses the key order, but
        // each element has per-product fields.
        ApiRequests.postRequest(this,0, AppHelper.buildApiUrl("get_order_details"), order_details_params, new ApiRequests.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        Boolean insertionsSuccessful = true;
                        JSONArray detailArray = response.getJSONArray("order");
                        for (int i = 0; i < detailArray.length(); i++) {
                            JSONObject detail = detailArray.getJSONObject(i);
                            orderDetailCallCode = detail.getString("call_code");
                            orderCode = detail.getString("order_code");
                            orderProductId = detail.getString("product_id");
                            orderQuantity = detail.getString("quantity");
                            orderMrp = detail.getString("mrp");
                            orderTotalPtr = detail.getString("total_ptr_with_taxes");
                            orderPts = detail.getString("pts");

                            try {
                                // All values are passed as strings with the status "1", so no
                                // parse happens in this method. Only insertProductOrder returning
                                // false, or throwing a NumberFormatException, marks failure.
                                if (!dbHelper.insertProductOrder(db, orderDetailCallCode, orderCode,
                                        orderProductId, orderQuantity, orderMrp, orderTotalPtr, orderPts, "1")) {
                                    insertionsSuccessful = false;
                                }
                            } catch (NumberFormatException e) {
                                // This is the one download loop where a NumberFormatException also
                                // flags the step as failed.
                                insertionsSuccessful = false;
                                e.printStackTrace();
                            }
                        }
                        if (insertionsSuccessful) {
                            orderDescProgress.setVisibility(View.GONE);
                            orderDescImage.setVisibility(View.VISIBLE);
                            orderDescImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        } else {
                            orderDescProgress.setVisibility(View.GONE);
                            orderDescImage.setVisibility(View.VISIBLE);
                            orderDescImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from onCreate before any request. Each listener and upload branch dereferences these
     * fields, so a layout missing one of these ids would leave a field null.
     */
    private void bindViews() {
        //Progress Bars.
        stateProgress = (ProgressBar) findViewById(R.id.progress_get_state);
        hqProgress = (ProgressBar) findViewById(R.id.progress_get_hq);
        districtProgress = (ProgressBar) findViewById(R.id.progress_get_district);
        townProgress = (ProgressBar) findViewById(R.id.progress_get_town);
        typesProgress = (ProgressBar) findViewById(R.id.progress_get_types);
        brandsProgress = (ProgressBar) findViewById(R.id.progress_get_brands);
        productsProgress = (ProgressBar) findViewById(R.id.progress_get_products);
        categoriesProgress = (ProgressBar) findViewById(R.id.progress_get_categories);
        reasonProgress = (ProgressBar) findViewById(R.id.progress_get_reason);
        dealersProgress = (ProgressBar) findViewById(R.id.progress_get_dealers);
        beatsProgress = (ProgressBar) findViewById(R.id.progress_get_beats);
        retailerProgress = (ProgressBar) findViewById(R.id.progress_get_retailer);
        ordersProgress = (ProgressBar) findViewById(R.id.progress_get_orders);
        orderDescProgress = (ProgressBar) findViewById(R.id.progress_get_odr_desc);
        uploadOrderProgress = (ProgressBar) findViewById(R.id.progress_up_order);
        uploadLocationProgress = (ProgressBar) findViewById(R.id.progress_up_location);
        uploadShopProgress = (ProgressBar) findViewById(R.id.progress_up_retailer);
        uploadBitsProgress = (ProgressBar) findViewById(R.id.progress_up_beats);
        addExpenseProgress = (ProgressBar) findViewById(R.id.progress_up_expense);
        expenseTypeProgress = (ProgressBar) findViewById(R.id.p_expense_type);
        helpTicketProgress = (ProgressBar) findViewById(R.id.progress_get_help_ticket);

        // Progress bar images.
        uploadOrderImage = (ImageView) findViewById(R.id.img_up_order);
        uploadLocationImage = (ImageView) findViewById(R.id.img_up_location);
        uploadShopImage = (ImageView) findViewById(R.id.img_up_retailer);
        uploadBitsImage = (ImageView) findViewById(R.id.img_up_beats);
        addExpenseImage = (ImageView) findViewById(R.id.img_up_expense);
        stateImage = (ImageView) findViewById(R.id.img_state);
        hqImage = (ImageView) findViewById(R.id.img_hq);
        districtImage = (ImageView) findViewById(R.id.img_district);
        townImage = (ImageView) findViewById(R.id.img_town);
        typeImage = (ImageView) findViewById(R.id.img_type);
        brandsImage = (ImageView) findViewById(R.id.img_brands);
        productsImage = (ImageView) findViewById(R.id.img_products);
        categoryImage = (ImageView) findViewById(R.id.img_category);
        reasonImage = (ImageView) findViewById(R.id.img_reason);
        dealersImage = (ImageView) findViewById(R.id.img_dealers);
        beatsImage = (ImageView) findViewById(R.id.img_beats);
        retailerImage = (ImageView) findViewById(R.id.img_retailer);
        orderImage = (ImageView) findViewById(R.id.img_order);
        orderDescImage = (ImageView) findViewById(R.id.img_odr_desc);
        expenseTypeImage = (ImageView) findViewById(R.id.img_expense_type);
        helpTicketImage = (ImageView) findViewById(R.id.img_help_ticket);
    }

    /* Upload Methods */
    private void uploadBits() {
        // The helper gathers the pending beats into one request. A null result means there is
        // nothing to upload.
        JSONObject beats_params = dbHelper.allBeatsJson(this);

        if (beats_params != null) {
            ApiRequests.postRequest(ShowSync.this,0, AppHelper.buildApiUrl("add_bit"), beats_params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A server error marks the beat upload as failed. No rows are marked, so
                        // those beats remain pending for the next sync.
                        if (response.getBoolean("error")) {
                            bitUploadFailed = true;
                        } else {
                            // bit_code lists the accepted beats. Each code marks the row whose
                            // bit_up_id matches, setting bit_up_status to 1.
                            JSONArray beatSuccessArray = response.getJSONArray("bit_code");
                            for (int i = 0; i < beatSuccessArray.length(); i++) {
                                String code = beatSuccessArray.get(i).toString();
                                try {
                                    // These locals shadow the dbHelper and db fields. Each code
                                    // opens its own helper and handle and closes only that handle,
                                    // leaving the shared field handle open.
                                    AppDatabaseHelper dbHelper = new AppDatabaseHelper(ShowSync.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("bit_up_status", "1");
                                    // update matches on bit_up_id, so a returned code with no
                                    // local row simply changes nothing.
                                    db.update("bits", values, "bit_up_id = ?", new String[]{code});
                                    db.close();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    bitUploadFailed = true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs after the try, so the final icon also appears after a
                    // JSONException. In that case, since the flag was not set, a malformed reply
                    // shows done.
                    uploadBitsProgress.setVisibility(View.GONE);
                    uploadBitsImage.setVisibility(View.VISIBLE);
                    uploadBitsImage.setImageDrawable(ContextCompat.
                            getDrawable(ShowSync.this, bitUploadFailed ? R.drawable.ic_error : R.drawable.ic_done));
                }
            });
        }else{
            // No beats were pending. onCreate has just reset bitUploadFailed, so this branch
            // normally shows the done icon.
            if (bitUploadFailed) {
                uploadBitsProgress.setVisibility(View.GONE);
                uploadBitsImage.setVisibility(View.VISIBLE);
                uploadBitsImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_error));
            } else {
                uploadBitsProgress.setVisibility(View.GONE);
                uploadBitsImage.setVisibility(View.VISIBLE);
                uploadBitsImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_done));
            }
        }
    }

    // Uploads pending shops one at a time, moving to the next index after each response.
    private void uploadShops() {
        // shopJsonAt is asked for the pending shop at shopIndex. A null return ends the chain.
        JSONObject shop_params = dbHelper.shopJsonAt(this, shopIndex);

        if (shop_params != null) {
            ApiRequests.postRequest(ShowSync.this,0, AppHelper.buildApiUrl("add_shop_details"), shop_params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject shopResponse) {
                    try {
                        // A rejected shop sets the failure flag but does not stop the chain; the
                        // next shop is still tried after this reply.
                        if (shopResponse.getBoolean("error")) {
                            shopUploadFailed = true;
                        } else {
                            // On success the done icon is shown at once, before the remaining
                            // shops are sent, and the end of the chain can still replace it with
                            // the error icon.
                            uploadShopProgress.setVisibility(View.GONE);
                            uploadShopImage.setVisibility(View.VISIBLE);
                            uploadShopImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                            // shop_code lists the shops the server accepted. Each one is marked
                            // synced by setting shop_sync_status to 1 where shop_id equals the
                            // code.
                            JSONArray shopSuccessArray = shopResponse.getJSONArray("shop_code");
                            for (int i = 0; i < shopSuccessArray.length(); i++) {
                                String code = shopSuccessArray.get(i).toString();
                                try {
                                    // A separate helper and handle is opened and closed for every
                                    // code, shadowing the fields of the same names.
                                    AppDatabaseHelper dbHelper = new AppDatabaseHelper(ShowSync.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("shop_sync_status", "1");
                                    db.update("shop", values, "shop_id = ?", new String[]{code});
                                    db.close();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The cursor moves forward after every reply, including failures and parse
                    // errors, and the next call fetches the next shop. With two pending shops the
                    // requests go out for index 0, then 1, and at index 2 the helper returns null
                    // and the final icon is chosen from shopUploadFailed.
                    shopIndex++;
                    uploadShops();
                }
            });
        }else{
            // Reached when the chain ends or when no shop was pending at all, and the icon
            // reflects whether any reply in the chain reported an error.
            if (shopUploadFailed) {
                uploadShopProgress.setVisibility(View.GONE);
                uploadShopImage.setVisibility(View.VISIBLE);
                uploadShopImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_error));
            } else {
                uploadShopProgress.setVisibility(View.GONE);
                uploadShopImage.setVisibility(View.VISIBLE);
                uploadShopImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_done));
            }
        }
    }

    private void uploadLocations() {
        // All pending locations go out in one request. When the result is null there is nothing to
        // send, and the done icon is shown at once.
        JSONObject location_params = dbHelper.unsyncedLocationsJson(this);

        if (location_params != null) {
            ApiRequests.postRequest(ShowSync.this,0, AppHelper.buildApiUrl("add_location"), location_params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject locationResponse) {
                    try {
                        // A rejected batch keeps every pending location, so the same rows are sent
                        // again on the next sync.
                        if (locationResponse.getBoolean("error")) {
                            uploadLocationProgress.setVisibility(View.GONE);
                            uploadLocationImage.setVisibility(View.VISIBLE);
                            uploadLocationImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_error));
                        } else {
                            // Only the rows that were in location_params are cleared.
                            dbHelper.deleteSentLocations(db, location_params);
                            uploadLocationProgress.setVisibility(View.GONE);
                            uploadLocationImage.setVisibility(View.VISIBLE);
                            uploadLocationImage.setImageDrawable(ContextCompat.
                                    getDrawable(ShowSync.this,R.drawable.ic_done));
                        }
                    } catch (JSONException e) {
                        // A malformed reply changes neither the database nor the icons, so the
                        // location spinner stays visible.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            uploadLocationProgress.setVisibility(View.GONE);
            uploadLocationImage.setVisibility(View.VISIBLE);
            uploadLocationImage.setImageDrawable(ContextCompat.getDrawable(ShowSync.this, R.drawable.ic_done));
        }
    }

    // Uploads pending orders one at a time, moving to the next index after each response.
    private void uploadOrders() {
        // The order at orderIndex is kept in pendingOrder. A null return ends the chain.
        pendingOrder = dbHelper.orderJsonAt(this, orderIndex);

        if (pendingOrder != null) {
            ApiRequests.postRequest(ShowSync.this,0, AppHelper.buildApiUrl("add_order"), pendingOrder, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject orderResponse) {
                    try {
                        // An error reply with error_code 44 or 4 is passed over without setting
                        // the failure flag, while any other code marks the order upload as failed.
                        // A missing error_code throws into the catch, and that also leaves the
                        // flag unchanged.
                        if (orderResponse.getBoolean("error")) {
                            if (orderResponse.getInt("error_code") == 44 || orderResponse.getInt("error_code") == 4) {
                            } else {
                                orderUploadFailed = true;
                            }
                        } else {
                            // success_call_id lists the call ids the server accepted. Each one
                            // marks its orders row by setting order_status to 1 where order_id
                            // matches.
                            JSONArray orderArray = orderResponse.getJSONArray("success_call_id");
                            for (int i = 0; i < orderArray.length(); i++) {

                                String code = orderArray.get(i).toString();
                                try {
                                    AppDatabaseHelper dbHelper = new AppDatabaseHelper(ShowSync.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("order_status", "1");
                                    // A fresh handle is opened and closed per id, so these updates
                                    // do not go through the shared db field.
                                    db.update("orders", values, "order_id = ?", new String[]{code});
                                    db.close();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // success_order_id lists the line items the server accepted, matched
                            // on order_random_id in product_orders, where order_product_status is
                            // set to 1. If success_call_id was missing, the catch skips this loop
                            // too.
                            JSONArray orderProductArray = orderResponse.getJSONArray("success_order_id");
                            for (int j = 0; j < orderProductArray.length(); j++) {

                                String code = orderProductArray.get(j).toString();
                                try {
                                    AppDatabaseHelper dbHelper = new AppDatabaseHelper(ShowSync.this);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("order_product_status", "1");
                                    db.update("product_orders", values, "order_random_id = ?", new String[]{code});
                                    db.close();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The cursor moves forward however this reply turned out, so one failing order
                    // does not block later ones. For example, a first order answered with
                    // error_code 4 and a second rejected with another code ends the chain with the
                    // error icon.
                    orderIndex++;
                    uploadOrders();
                }
            });
        }else{
            // Reached when no further order is returned, including when nothing was pending; only
            // orderUploadFailed decides between the error and done icons.
            if (orderUploadFailed) {
                uploadOrderProgress.setVisibility(View.GONE);
                uploadOrderImage.setVisibility(View.VISIBLE);
                uploadOrderImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_error));
            } else {
                uploadOrderProgress.setVisibility(View.GONE);
                uploadOrderImage.setVisibility(View.VISIBLE);
                uploadOrderImage.setImageDrawable(ContextCompat.
                        getDrawable(ShowSync.this,R.drawable.ic_done));
            }
        }
    }


    /* ADD EXPENSE */
    private void uploadExpenses() {
        // A single expense is taken at expenseIndex, together with the bill image path from
        // getUnsyncedExpenseImage; both are looked up independently from the helper.
        JSONObject expense_params = dbHelper.expenseJsonAt(this, expenseIndex);
        String expense_bill = dbHelper.getUnsyncedExpenseImage(appContext);

        if (expense_params != null) {
            // Sent with uploadFile under the Add_expense name rather than buildApiUrl. No other
            // request in this class uses this path.
            ApiRequests.uploadFile(ShowSync.this, "Add_expense", expense_bill, expense_params, new ApiRequests.ApiCallback() {
                @Override
                public void onError(String error) {
                    // A transport error only sets the flag; the spinner and image are not updated
                    // on this path.
                    expenseUploadFailed = true;
                }

                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // An error reply keeps the local expense, because only codes listed under
                        // expense_code are deleted.
                        if (response.getBoolean("error")) {
                            expenseUploadFailed = true;
                        } else {
                            JSONArray expenseSuccessArray = response.getJSONArray("expense_code");
                            for (int i = 0; i < expenseSuccessArray.length(); i++) {
                                String code = expenseSuccessArray.get(i).toString();
                                // Accepted expenses are deleted locally rather than marked as
                                // synced, so they leave the pending set for good.
                                dbHelper.deleteExpense(appContext, code);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shows the outcome for this single request, since the expense upload does not
                    // chain to further records the way shops and orders do.
                    if (expenseUploadFailed) {
                        addExpenseProgress.setVisibility(View.GONE);
                        addExpenseImage.setVisibility(View.VISIBLE);
                        addExpenseImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_error));
                    } else {
                        addExpenseProgress.setVisibility(View.GONE);
                        addExpenseImage.setVisibility(View.VISIBLE);
                        addExpenseImage.setImageDrawable(ContextCompat.
                                getDrawable(ShowSync.this,R.drawable.ic_done));
                    }
                }
            });
        } else {
            // No expense was pending, so the done icon appears with no request sent.
            addExpenseProgress.setVisibility(View.GONE);
            addExpenseImage.setVisibility(View.VISIBLE);
            addExpenseImage.setImageDrawable(ContextCompat.getDrawable(ShowSync.this, R.drawable.ic_done));
        }
    }

}
