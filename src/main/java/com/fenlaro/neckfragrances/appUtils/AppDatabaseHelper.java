/*
 * Keeps one SQLite database of reference lists (states, headquarters, districts, towns, beats,
 * dealers, product types, brands, products, shop categories, order reasons, expense types) next to
 * records made on the device (orders with their line items, shops, expenses, location fixes) and
 * incoming notifications. Each insert method takes the caller's SQLiteDatabase, first runs the
 * matching ...Missing query, and then inserts, skips, or hands off to an update method, so loading
 * the same data again does not add rows. Device records carry a status column where 0 marks a row
 * not yet sent. The ...Json methods read such rows into org.json payloads, most wrapped with the
 * value of AppHelper.getId under the key "Empid". Read methods mostly fetch columns by position,
 * so they depend on the column order fixed in onCreate. getShopsForBeat also leaves two counts in
 * static fields for other code to read.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenlaro.neckfragrances.adapter.AppState;
import com.fenlaro.neckfragrances.model.BeatItem;
import com.fenlaro.neckfragrances.model.CallStats;
import com.fenlaro.neckfragrances.model.CartItem;
import com.fenlaro.neckfragrances.model.ExpenseTypeItem;
import com.fenlaro.neckfragrances.model.NotificationItem;
import com.fenlaro.neckfragrances.model.ProductDetails;
import com.fenlaro.neckfragrances.model.ShopItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is below the one passed to super. Methods that take a
 * SQLiteDatabase argument work on the handle the caller supplies. The other methods fetch the
 * helper's own cached handle through getReadableDatabase or getWritableDatabase.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Number of shops placed in the list by the most recent getShopsForBeat call. The field is
     * static, so every helper instance shares it, and each getShopsForBeat call overwrites it.
     */
    public static int shopCount = 0;
    /**
     * Count of listed shops that already have a call of type 1 or 0 in the last 12 hours. It keeps
     * a meaningful value only after getShopsForBeat runs with the filter "0"; with any other
     * filter that method leaves it at 0.
     */
    public static int matchCount = 0;


    public AppDatabaseHelper(Context context) {
        // Names the database file and sets schema version 5, with no CursorFactory. Nothing is
        // opened here: the file is created and onCreate runs on the first getReadableDatabase or
        // getWritableDatabase call. Raising this number makes the framework call onUpgrade with
        // the old value.
        super(context, "neckfragrence.db", null, 5);

    }

    // Returns true when the given sync version is not stored yet
    public Boolean isVersionMissing(SQLiteDatabase db, String version) {
        // Starts as true, so when the query throws and the catch below swallows it, the version is
        // still reported as missing. In that case insertSyncVersion would go on to insert it.
        Boolean isMissing = true;
        Cursor cursor;
        int cursorCount = 0;
        String queryStatement = "SELECT * FROM app_version WHERE sync_version = ?";
        try {
            // The version is bound as an argument, not pasted into the SQL. String.valueOf turns a
            // null reference into the four-letter text null, and that text is what gets matched.
            cursor = db.rawQuery(queryStatement, new String[]{String.valueOf(version)});
            cursor.moveToFirst();
            // Only the row count matters. An empty result gives 0 and leaves isMissing true; the
            // moveToFirst result is not needed.
            cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {

            se.printStackTrace();
        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }
        return isMissing;

    }

    /**
     * Used by onCreate to seed app_version. It inserts only when isVersionMissing finds no equal
     * row, so the same version text is never added twice through this path. Returns true only when
     * it actually called insert.
     */
    private Boolean insertSyncVersion(SQLiteDatabase db, String version) {
        Boolean isInserted = false;

        if (isVersionMissing(db, version)) {
            ContentValues cv = new ContentValues();
            cv.put("sync_version", version);
            db.insert("app_version", null, cv);
            isInserted = true;
        }
        return isInserted;

    }


    /**
     * Same check pattern as isVersionMissing, applied to notifications_table. Returns false only
     * when a row with this id exists; a failing query leaves it true. saveNotification relies on
     * it to skip notifications that arrive twice.
     */
    private boolean notificationNotExists(SQLiteDatabase db, String id) {
        Boolean statusFlag = true;
        Cursor cursor;
        int cursorCount = 0;
        String selectStatement = "SELECT * FROM notifications_table WHERE notification_id = ?";

        try {
            cursor = db.rawQuery(selectStatement, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                Log.d(LogTags.dbTag, "Notification Already Exists");
                statusFlag = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return statusFlag;
    }

    /**
     * Removes every add_expense row with this expense_code and returns how many were removed, 0
     * when none matched. getReadableDatabase normally hands back the same writable handle as
     * getWritableDatabase, which is why a delete works through it.
     */
    public int deleteExpense(Context context, String expenseCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("add_expense",
                "expense_code=?",
                new String[]{expenseCode});
    }

    /**
     * Records one GPS fix with loc_status "0", meaning not yet sent. unsyncedLocationsJson later
     * sends the stored timestamp as "time", and deleteSentLocations removes rows by that same
     * value.
     */
    public Boolean insertLocation(SQLiteDatabase db, double longitude, double latitude, float accuracy) throws SQLiteConstraintException {
        Boolean isInserted = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("longitude", longitude);
            cv.put("latitude", latitude);
            cv.put("loc_accuracy", accuracy);
            // loc_timestamp is the INTEGER PRIMARY KEY, so a second fix taken in the same
            // millisecond cannot be stored as its own row. SQLiteDatabase.insert reports such a
            // conflict by returning -1 rather than by throwing.
            cv.put("loc_timestamp", System.currentTimeMillis());
            cv.put("loc_status", "0");
            db.insert("location", null, cv);
        } catch (SQLiteConstraintException e) {

            e.printStackTrace();
            e.getMessage();
        }
        // isInserted is never reassigned, so the method returns true whenever it returns, whatever
        // insert did.
        return isInserted;

    }

    /**
     * Looks for a shop_category row with this id. The int is written straight into the SQL text;
     * the name-bearing checks further down bind their text arguments instead. As with the other
     * ...Missing checks, a failing query leaves the answer true.
     */
    public Boolean isCategoryMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM shop_category WHERE category_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Inserts an expense type only when its id is new; an existing id keeps its stored name, and
     * updateExpenseType is the method that renames it. Returns true both when a row was inserted
     * and when one was already there; false only after an SQLiteException.
     */
    public Boolean insertExpenseType(SQLiteDatabase db, int id, String name) {
        Boolean isInserted = false;
        try {
            if (isExpenseTypeMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("expense_type_id", id);
                cv.put("expense_type_name", name);


                db.insert("expense_type", null, cv);
                isInserted = true;
            } else {
                // True here means the type is present, not that a row was added.
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;

    }

    /**
     * Same pattern as isCategoryMissing, on expense_type keyed by expense_type_id.
     * insertExpenseType uses it to decide whether to insert.
     */
    public Boolean isExpenseTypeMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM expense_type WHERE expense_type_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }

    /**
     * Inserts a brand unless isBrandMissing finds a row with both the same id and the same name. A
     * brand whose name differs from the stored one therefore counts as missing and gets a second
     * row with the same brand_id, because product_brand has no unique constraint. The return value
     * follows insertExpenseType.
     */
    public Boolean insertProductBrand(SQLiteDatabase db, int id, String brandName, int brandTypeId) {
        Boolean isInserted = false;

        try {
            if (isBrandMissing(db, id, brandName)) {
                ContentValues cv = new ContentValues();
                cv.put("brand_id", id);
                cv.put("brand_name", brandName);
                cv.put("type_id", brandTypeId);

                db.insert("product_brand", null, cv);
                isInserted = true;
            } else {
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;

    }

    /**
     * Needs id and name to match together. The id goes into the SQL text and the name is bound, so
     * names containing quotes still match exactly. Example: with (4, "Rose") stored, a call with
     * (4, "Rose") returns false, while (4, "Rose Gold") returns true.
     */
    public Boolean isBrandMissing(SQLiteDatabase db, int id, String brandName) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM product_brand WHERE brand_id = " + id + " AND brand_name = ? ";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(brandName)});
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }

    /**
     * Same delete as deleteExpense, without the Context argument. Returns the number of rows
     * removed, 0 when the code is unknown.
     */
    public int deleteExpenseByCode(String expenseCode) {

        SQLiteDatabase db = this.getReadableDatabase();

        return db.delete("add_expense",
                "expense_code =?",
                new String[]{expenseCode});
    }

    /**
     * Like insertProductBrand, it treats a product as present only when id and name both match.
     * product_id is declared UNIQUE, so when only the name differs the constraint refuses the
     * insert. SQLiteDatabase.insert then returns -1 without throwing, and this method still
     * returns true. updateProduct is the method that changes an existing product.
     */
    public Boolean insertProduct(SQLiteDatabase db, int id, String productName, String productImg, String mrp, String ptr, String pts, String brandsId) {
        Boolean isSuccess = false;

        try {
            if (isProductMissing(db, id, productName)) {
                ContentValues cv = new ContentValues();
                cv.put("product_id", id);
                cv.put("product_name", productName);
                cv.put("product_img", productImg);
                cv.put("product_mrp", mrp);
                cv.put("product_ptr", ptr);
                cv.put("product_pts", pts);
                cv.put("brands_id", brandsId);

                db.insert("product", null, cv);
                isSuccess = true;
            } else {
                isSuccess = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isSuccess;
    }

    /**
     * Same pattern as isBrandMissing, on the product table: the id is in the SQL text, the name is
     * bound, and both must match for the product to count as present.
     */
    public Boolean isProductMissing(SQLiteDatabase db, int id, String productName) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM product WHERE product_id = " + id + " AND product_name = ? ";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(productName)});
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }


    /**
     * Checks add_expense for a row with this expense_code, bound as text. insertExpense uses the
     * answer to choose between inserting and calling updateExpense.
     */
    public Boolean isExpenseMissing(SQLiteDatabase db, String expenseCode) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM add_expense WHERE expense_code = ?";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(expenseCode)});
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }

    /**
     * A line item is identified by the pair (order_pv_id, order_product_id), so a product can
     * appear once per order. Example: with (A1, 7) stored, (A1, 7) returns false and (A1, 8)
     * returns true.
     */
    public Boolean isProductOrderMissing(SQLiteDatabase db, String orderPvId, String productId) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM product_orders WHERE order_pv_id = ?  AND order_product_id = ? ";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(orderPvId), String.valueOf(productId)});
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }

    /**
     * Insert-or-update for beats. A new bit_up_id is inserted with all four values. An existing
     * one has its name, status and town rewritten by updateBeat, whose result becomes this
     * method's result. False only when the check or the insert throws an SQLiteException.
     */
    public Boolean insertBeat(SQLiteDatabase db, String beatId, String beatName, int beatStatus, int townId) {

        try {
            if (isBeatMissing(db, beatId)) {
                ContentValues cv = new ContentValues();
                cv.put("bit_up_id", beatId);
                cv.put("bit_up_name", beatName);
                cv.put("bit_up_status", beatStatus);
                cv.put("bit_town_id", townId);
                db.insert("bits", null, cv);
                return true;
            } else {

                return updateBeat(db, beatId, beatName, beatStatus, townId);

            }

        } catch (SQLiteException se) {

            se.printStackTrace();
            return false;

        }
    }

    /**
     * Stores one call; callId becomes order_id and serves as the duplicate key. An existing order
     * id is left untouched, and true is returned either way. The time-window queries in this class
     * treat order_time as milliseconds since the epoch, so time must be given in that form.
     */
    public Boolean insertOrder(SQLiteDatabase db, String callId, String identityPic, String shopId, double lng, double lat, float accuracy, String orderStatus,
                               String orderType, String dealerCode, String totalQty, double grandTotal, String reasonCode, String time) {
        Boolean isInserted = false;

        try {
            if (isOrderMissing(db, callId)) {
                ContentValues cv = new ContentValues();
                cv.put("order_id", callId);
                cv.put("order_image", identityPic);
                cv.put("order_shop_id", shopId);
                // The parameters arrive as (lng, lat) but each is written to its own named column,
                // so the stored latitude and longitude are not swapped.
                cv.put("order_lat", lat);
                cv.put("order_long", lng);
                cv.put("order_accuracy", accuracy);
                cv.put("order_type", orderType);
                cv.put("order_dealer_code", dealerCode);
                cv.put("order_total_qty", totalQty);
                cv.put("order_grand_total", grandTotal);
                cv.put("order_reason", reasonCode);
                cv.put("order_status", orderStatus);

                cv.put("order_time", time);
                db.insert("orders", null, cv);
                isInserted = true;
            } else {
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;
    }

    /**
     * Insert-or-update keyed by expense_code. A new code is inserted with the given syncStatus. An
     * existing code goes to updateExpense, whose WHERE clause also requires a stored sync status
     * of 1, so a row still marked 0 keeps its local values. True in both branches unless the check
     * or the insert throws.
     */
    public Boolean insertExpense(SQLiteDatabase db, String expenseCode, String empId, String emEmpId, long emDate,
                                 String emStatus, String expenseType, String expenseDetails, double expenseAmount,
                                 String expenseImage, double expenseLat, double expenseLong, int syncStatus) {

        try {
            if (isExpenseMissing(db, expenseCode)) {

                ContentValues cv = new ContentValues();
                cv.put("expense_code", expenseCode);
                cv.put("em_id", empId);
                cv.put("em_emp_id", emEmpId);
                cv.put("em_date", emDate);
                cv.put("em_expense_status", emStatus);
                cv.put("expense_type", expenseType);
                cv.put("expense_detail", expenseDetails);
                cv.put("expense_amount", expenseAmount);
                cv.put("expense_bill_image", expenseImage);
                cv.put("expense_lat", expenseLat);
                cv.put("expense_long", expenseLong);
                cv.put("expense_sync_status", syncStatus);
                db.insert("add_expense", null, cv);
                return true;
            } else {

                return updateExpense(db, expenseCode, empId, emEmpId, emDate,
                        emStatus, expenseType, expenseDetails, expenseAmount,
                        expenseImage, expenseLat, expenseLong, syncStatus);

            }

        } catch (SQLiteException se) {

            se.printStackTrace();
            return false;

        }
    }

    /**
     * Inserts a dealer only when dealer_id is new; an existing dealer keeps its stored fields, and
     * updateDealerName can change the name. dealer_type is stored in a TEXT column, which is why
     * getDealersByType quotes its argument.
     */
    public Boolean insertDealer(SQLiteDatabase db, String dealerCode, String dealerName, String parentDealerId, String dealerType) {
        Boolean isInserted = false;

        try {
            if (isDealerMissing(db, dealerCode)) {
                ContentValues cv = new ContentValues();
                cv.put("dealer_id", dealerCode);
                cv.put("dealer_name", dealerName);
                cv.put("dealer_parent_id", parentDealerId);
                cv.put("dealer_type", dealerType);
                db.insert("dealer", null, cv);
                isInserted = true;
            } else {

                isInserted = true;

            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;
    }

    /**
     * Adds a line item under order callId, with orderId stored as order_random_id. An existing
     * (callId, productId) pair is kept as it is, so a changed quantity for the same product is not
     * written by this method. Returns true when the item is added or already present.
     */
    public Boolean insertProductOrder(SQLiteDatabase db, String callId, String orderId, String productId, String qty,
                                      String mrp, String ptr, String pts, String status) {
        Boolean isInserted = false;

        try {
            if (isProductOrderMissing(db, callId, productId)) {
                ContentValues cv = new ContentValues();
                cv.put("order_pv_id", callId);
                cv.put("order_product_id", productId);
                cv.put("order_random_id", orderId);
                cv.put("order_product_qty", qty);
                cv.put("order_product_mrp", mrp);
                cv.put("order_product_ptr", ptr);
                cv.put("order_product_pts", pts);
                cv.put("order_product_status", status);
                db.insert("product_orders", null, cv);
                isInserted = true;
            } else {
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;
    }

    /**
     * Rewrites the editable columns of the shop with this shop_id, including the local image path
     * and the sync status; shop_remote_image_path is left alone. Unlike most update methods here,
     * the result reflects the outcome: true only when update reports at least one changed row.
     */
    public Boolean updateShop(SQLiteDatabase db, String shopCode, String shopName, String shopAddress, String pincode,
                              String mobile, String landline, String gst, String identityImage, String beatId,
                              double lat, double lng, String type, String category, int synced) {
        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("shop_name", shopName);
            cv.put("shop_address", shopAddress);
            cv.put("shop_address", shopAddress);
            cv.put("shop_pincode", pincode);
            cv.put("shop_phone", mobile);
            cv.put("shop_landline", landline);
            cv.put("shop_gst", gst);
            cv.put("shop_image_path", identityImage);
            cv.put("shop_bit_id", beatId);
            cv.put("shop_lat", lat);
            cv.put("shop_long", lng);
            cv.put("shop_type", type);
            cv.put("shop_category", category);
            cv.put("shop_sync_status", synced);

            isUpdated = db.update("shop", cv,
                    "shop_id = ?", new String[]{String.valueOf(shopCode)}) > 0;


        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isUpdated;
    }


    /**
     * Insert-or-update for shops. A new shop_id gets a full row with both image paths. An existing
     * one goes to updateSyncedShop, which takes no identityImage, so in that branch the stored
     * local image path stays as it was. The update method's result is returned.
     */
    public Boolean insertShop(SQLiteDatabase db, String shopCode, String shopName, String shopAddress, String pincode,
                              String mobile, String landline, String gst, String identityImage, String remoteImagePath, String beatId,
                              double lat, double lng, String type, String category, int synced) {
        try {
            if (isShopMissing(db, shopCode)) {
                ContentValues cv = new ContentValues();
                cv.put("shop_id", shopCode);
                cv.put("shop_name", shopName);
                cv.put("shop_address", shopAddress);
                cv.put("shop_address", shopAddress);
                cv.put("shop_pincode", pincode);
                cv.put("shop_phone", mobile);
                cv.put("shop_landline", landline);
                cv.put("shop_gst", gst);
                cv.put("shop_bit_id", beatId);
                cv.put("shop_lat", lat);
                cv.put("shop_long", lng);
                cv.put("shop_type", type);
                cv.put("shop_category", category);
                cv.put("shop_sync_status", synced);
                cv.put("shop_image_path", identityImage);
                cv.put("shop_remote_image_path", remoteImagePath);
                db.insert("shop", null, cv);
                return true;
            } else {

                return updateSyncedShop(db, shopCode, shopName, shopAddress, pincode, mobile, landline, gst,
                        remoteImagePath, beatId, lat, lng, type, category, synced);

            }

        } catch (SQLiteException se) {

            se.printStackTrace();
            return false;

        }


    }


    /**
     * Returns all orders, newest order_time first, each as a map from column name to text. Columns
     * are read by position 0 to 12 in the order onCreate declares them, so inserting a column
     * earlier in that CREATE statement would shift every key here. order_remote_image, at position
     * 13, is not read.
     */
    public ArrayList<HashMap<String, String>> getOrders() {
        ArrayList<HashMap<String, String>> orderList = new ArrayList<>();
        SQLiteDatabase db;
        Cursor cursor;

        try {
            String query = "SELECT * FROM orders ORDER BY order_time DESC";

            db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);


            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> order;
                    order = new HashMap<>();
                    order.put("order_id", cursor.getString(0));
                    order.put("order_image", cursor.getString(1));
                    order.put("order_shop_id", cursor.getString(2));
                    order.put("order_lat", cursor.getString(3));
                    order.put("order_long", cursor.getString(4));
                    order.put("order_accuracy", cursor.getString(5));
                    order.put("order_dealer_code", cursor.getString(6));
                    order.put("order_total_qty", cursor.getString(7));
                    order.put("order_grand_total", cursor.getString(8));
                    order.put("order_reason", cursor.getString(9));
                    order.put("order_type", cursor.getString(10));
                    order.put("order_time", cursor.getString(11));
                    order.put("order_status", cursor.getString(12));


                    orderList.add(order);

                } while (cursor.moveToNext());

            }
            // db.close() closes the helper's shared handle. The next getReadableDatabase or
            // getWritableDatabase call opens it again.
            cursor.close();
            db.close();
        } catch (SQLException e) {

            // On SQLException the list built up to that point is returned.
            e.printStackTrace();
        }
        return orderList;
    }

    /**
     * dealer_type is a TEXT column, so the int is wrapped in quotes and compared as text; type 2
     * becomes '2'. Each map holds the four dealer columns, read by position.
     */
    public ArrayList<HashMap<String, String>> getDealersByType(int dealerType) {
        ArrayList<HashMap<String, String>> dealersList = new ArrayList<>();
        SQLiteDatabase db;
        Cursor cursor;

        String query = "SELECT * FROM dealer WHERE dealer_type = '" + dealerType + "' ";
        db = this.getReadableDatabase();
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                HashMap<String, String> dealers = new HashMap<>();
                dealers.put("dealer_id", cursor.getString(0));
                dealers.put("dealer_name", cursor.getString(1));
                dealers.put("dealer_parent_id", cursor.getString(2));
                dealers.put("dealer_type", cursor.getString(3));
                dealersList.add(dealers);
            } while (cursor.moveToNext());
        }


        return dealersList;
    }

    /**
     * Reads every expense, newest em_date first, and keeps those whose date falls in the given
     * year and month as formatted by AppHelper.getYear and AppHelper.formatMonth. The arguments
     * must use exactly the strings those helpers return, since the match is plain String.equals.
     * Filtering happens in Java, so the whole table is read on every call.
     */
    public ArrayList<ProductDetails> getExpensesForMonth(String reportingMonth, String reportingYear) {
        ArrayList<ProductDetails> productDetailsArrayList = new ArrayList<>();
        SQLiteDatabase db;
        Cursor cursor;

        try {
            String query = "SELECT * FROM add_expense ORDER BY em_date DESC";

            db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);


            if (cursor.moveToFirst()) {
                do {
                    Log.d("mExpenseList year--", reportingYear);
                    Log.d("mExpenseList month--", reportingMonth);
                    // Long.parseLong needs em_date to hold a whole number of milliseconds as text.
                    // Any other text throws NumberFormatException, which the SQLException catch
                    // below does not cover.
                    Log.d("mExpenseList year", AppHelper.getYear(Long.parseLong(cursor.getString(cursor.getColumnIndex("em_date")))));
                    Log.d("mExpenseList month", AppHelper.formatMonth(Long.parseLong(cursor.getString(cursor.getColumnIndex("em_date")))));


                    // The year is checked first and the month second; a row is kept only when both
                    // are equal.
                    if (reportingYear.equals(AppHelper.getYear(Long.parseLong(cursor.getString(cursor.getColumnIndex("em_date")))))) {
                        if (reportingMonth.equals(AppHelper.formatMonth(Long.parseLong(cursor.getString(cursor.getColumnIndex("em_date")))))) {
                            Log.d("mExpenseList --", "match");
                            // ProductDetails carries the expense fields under other names: code in
                            // brand, type in model, detail in color, amount in size, latitude and
                            // longitude in discarded1 and discarded2, date in weight, status in
                            // description. Readers of this list must unpack it with the same
                            // mapping.
                            ProductDetails productDetails = new ProductDetails();
                            productDetails.setBrand(cursor.getString(cursor.getColumnIndex("expense_code")));
                            productDetails.setModel(cursor.getString(cursor.getColumnIndex("expense_type")));
                            productDetails.setColor(cursor.getString(cursor.getColumnIndex("expense_detail")));
                            productDetails.setSize(cursor.getString(cursor.getColumnIndex("expense_amount")));
                            productDetails.setDiscarded1(cursor.getString(cursor.getColumnIndex("expense_lat")));
                            productDetails.setDiscarded2(cursor.getString(cursor.getColumnIndex("expense_long")));
                            productDetails.setWeight(cursor.getString(cursor.getColumnIndex("em_date")));
                            productDetails.setDescription(cursor.getString(cursor.getColumnIndex("em_expense_status")));
                            productDetailsArrayList.add(productDetails);
                        } else {
                            Log.d("mExpenseList --", "not match");
                        }
                    } else {

                        Log.d("mExpenseList --", "not match");
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();
            db.close();
        } catch (SQLException e) {

            e.printStackTrace();
        }
        return productDetailsArrayList;
    }

    /**
     * Builds one array holding every order, every location fix, every shop and every beat,
     * whatever their status. Each object carries an "action" and an "index". One counter runs
     * across all four sections: with 2 orders, 1 fix and 3 shops the indexes are 0–1, 2 and 3–5,
     * and the first beat gets 6. A row whose object throws JSONException is dropped without using
     * up a number.
     */
    public JSONArray pendingSyncJson(Context context) {
        JSONArray pendingSyncJsonArray = new JSONArray();
        Integer index = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM orders";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject orderJsonObj = new JSONObject();

                try {
                    orderJsonObj.put("action", "save_order");

                    orderJsonObj.put("index", index);
                    orderJsonObj.put("call_id", cursor.getString(0));
                    // identity_pic is always sent as an empty string; the stored order_image is
                    // not included.
                    orderJsonObj.put("identity_pic", "");
                    orderJsonObj.put("shop_id", cursor.getString(2));
                    orderJsonObj.put("latitude", cursor.getString(3));
                    orderJsonObj.put("longitude", cursor.getString(4));
                    orderJsonObj.put("accuracy", cursor.getString(5));
                    orderJsonObj.put("dealer_code", cursor.getString(6));
                    orderJsonObj.put("total_qty", cursor.getString(7));
                    orderJsonObj.put("grand_total", cursor.getString(8));
                    orderJsonObj.put("order_reason", cursor.getString(9));
                    orderJsonObj.put("order_type", cursor.getString(10));
                    orderJsonObj.put("time", cursor.getString(11));
                    // orderDetailsJson returns null when the order has no line items. org.json's
                    // put with a null value removes the key, so such orders carry no
                    // "order_details" field at all.
                    orderJsonObj.put("order_details", orderDetailsJson(context, db, cursor.getString(0)));
                    pendingSyncJsonArray.put(orderJsonObj);
                    index++;
                } catch (JSONException je) {
                    je.printStackTrace();
                }


            } while (cursor.moveToNext());

        }
        cursor.close();
        // Location columns by position, as in onCreate: 0 timestamp, 1 longitude, 2 latitude, 3
        // accuracy. The mapping just below follows that order.
        String queryLoc = "SELECT * FROM location";
        Cursor cursorLoc = db.rawQuery(queryLoc, null);
        if (cursorLoc.moveToFirst()) {

            do {
                JSONObject locationJsonObject = new JSONObject();
                try {
                    locationJsonObject.put("action", "save_location");
                    locationJsonObject.put("index", index);
                    locationJsonObject.put("accuracy", cursorLoc.getString(3));
                    locationJsonObject.put("latitude", cursorLoc.getString(2));
                    locationJsonObject.put("longitude", cursorLoc.getString(1));
                    locationJsonObject.put("time", cursorLoc.getString(0));

                    pendingSyncJsonArray.put(locationJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (cursorLoc.moveToNext());

        }
        cursorLoc.close();

        String queryShop = "SELECT * FROM shop";
        Cursor shopCursor = db.rawQuery(queryShop, null);
        if (shopCursor.moveToFirst()) {
            do {
                JSONObject shopJsonObject = new JSONObject();
                try {

                    shopJsonObject.put("action", "save_shop");
                    shopJsonObject.put("index", index);
                    // Shop columns 0 to 12 by position. Column 7, the local image path, is
                    // replaced by an empty Identity_pic, and columns 13 and 14 are not sent.
                    shopJsonObject.put("Shopcode", shopCursor.getString(0));
                    shopJsonObject.put("Shopname", shopCursor.getString(1));
                    shopJsonObject.put("Address", shopCursor.getString(2));
                    shopJsonObject.put("Pincode", shopCursor.getString(3));
                    shopJsonObject.put("shop_mobile", shopCursor.getString(4));
                    shopJsonObject.put("shop_landline", shopCursor.getString(5));
                    shopJsonObject.put("GST", shopCursor.getString(6));
                    shopJsonObject.put("Identity_pic", "");
                    shopJsonObject.put("Bitid", shopCursor.getString(8));
                    shopJsonObject.put("Latitude", shopCursor.getString(9));
                    shopJsonObject.put("Longitude", shopCursor.getString(10));
                    shopJsonObject.put("Type", shopCursor.getString(11));
                    shopJsonObject.put("Category", shopCursor.getString(12));

                    pendingSyncJsonArray.put(shopJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (shopCursor.moveToNext());

        }
        shopCursor.close();

        // Beat columns by position: 0 is the id, 1 the name, 2 the town; the status in column 3 is
        // not sent.
        String queryBit = "SELECT * FROM bits";
        Cursor beatCursor = db.rawQuery(queryBit, null);
        if (beatCursor.moveToFirst()) {
            do {
                JSONObject beatJsonObject = new JSONObject();
                try {

                    beatJsonObject.put("action", "save_beats");
                    beatJsonObject.put("index", index);
                    beatJsonObject.put("bit_code", beatCursor.getString(0));
                    beatJsonObject.put("bit_name", beatCursor.getString(1));
                    beatJsonObject.put("town_id", beatCursor.getString(2));


                    pendingSyncJsonArray.put(beatJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (beatCursor.moveToNext());
        }
        return pendingSyncJsonArray;
    }

    /**
     * Collects the line items of one order (order_pv_id equal to callId) as an array. It runs on
     * the caller's handle, so it can be called while the caller's orders cursor is still open.
     * Returns null rather than an empty array when nothing matches.
     */
    public JSONArray orderDetailsJson(Context context, SQLiteDatabase db, String callId) {
        JSONArray orderDetailArray = new JSONArray();
        String query = "SELECT * FROM product_orders WHERE order_pv_id = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(callId)});
        if (cursor.moveToFirst()) {
            do {
                JSONObject detailObj = new JSONObject();
                try {
                    detailObj.put("call_id", cursor.getString(0));
                    // "order_id" carries order_random_id from column 1, while "call_id" carries
                    // the parent order's id from column 0.
                    detailObj.put("order_id", cursor.getString(1));
                    detailObj.put("product_id", cursor.getString(2));
                    detailObj.put("quantity", cursor.getString(3));
                    detailObj.put("mrp", cursor.getString(4));
                    detailObj.put("ptr", cursor.getString(5));
                    detailObj.put("pts", cursor.getString(6));
                    orderDetailArray.put(detailObj);


                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (orderDetailArray.length() > 0) {
            return orderDetailArray;
        } else {
            return null;

        }

    }

    /**
     * Picks one add_expense row by position: LIMIT index,1 skips index rows and takes the next, so
     * 0 gives the first row SQLite returns and 3 the fourth. With no ORDER BY, that position
     * follows SQLite's scan order. Returns {"Empid", "expenses": [one object]}, or null when index
     * is past the last row. Columns are read by name here, so column order does not matter.
     */
    public JSONObject expenseJsonAt(Context context, Integer index) {

        JSONObject expenseJsonObj = new JSONObject();
        JSONArray expenseArray = new JSONArray();
        String query = "SELECT * FROM add_expense LIMIT " + index + ",1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                JSONObject expenseObject = new JSONObject();

                try {
                    expenseObject.put("expense_code", cursor.getString(cursor.getColumnIndex("expense_code")));
                    expenseObject.put("expense_type", cursor.getString(cursor.getColumnIndex("expense_type")));
                    expenseObject.put("date", cursor.getString(cursor.getColumnIndex("em_date")));
                    expenseObject.put("expense_detail", cursor.getString(cursor.getColumnIndex("expense_detail")));
                    expenseObject.put("expense_amount", cursor.getString(cursor.getColumnIndex("expense_amount")));
                    expenseObject.put("lat", cursor.getString(cursor.getColumnIndex("expense_lat")));
                    expenseObject.put("long", cursor.getString(cursor.getColumnIndex("expense_long")));
                    expenseArray.put(expenseObject);

                } catch (JSONException je) {
                    je.printStackTrace();
                }


            } while (cursor.moveToNext());

        }


        if (expenseArray.length() > 0) {
            try {

                // Empid is added only after a row was found, so a null result carries no id.
                expenseJsonObj.put("Empid", AppHelper.getId(context));
                expenseJsonObj.put("expenses", expenseArray);


                return expenseJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Expects messageBody to hold a "body" entry whose text is a JSON object with the six
     * notification_* keys. A parse failure, a missing key (getString throws JSONException) or an
     * id already stored all end with nothing inserted and nothing reported to the caller. New rows
     * start with status 0, which getUnreadNotificationCount counts as unread.
     */
    public void saveNotification(Map<String, String> messageBody) {

        SQLiteDatabase db = this.getWritableDatabase();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(messageBody.get("body"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonObject != null) {
                // Duplicates are detected by notification_id, which is also the table's INTEGER
                // PRIMARY KEY.
                if (notificationNotExists(db, jsonObject.getString("notification_id"))) {
                    ContentValues cv = new ContentValues();
                    cv.put("notification_id", jsonObject.getString("notification_id"));
                    cv.put("notification_time", jsonObject.getString("notification_time"));
                    cv.put("notification_type", jsonObject.getString("notification_type"));
                    cv.put("notification_image", jsonObject.getString("notification_image"));
                    cv.put("notification_title", jsonObject.getString("notification_title"));
                    cv.put("notification_message", jsonObject.getString("notification_message"));
                    cv.put("notification_status", 0);
                    db.insert("notifications_table", null, cv);
                }
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Empties the dealer table and then runs VACUUM to shrink the file. SQLite refuses VACUUM
     * inside an open transaction. If the caller holds one, the DELETE has already been issued when
     * VACUUM fails, and the method returns false. Any exception is caught here.
     */
    public boolean clearDealers(SQLiteDatabase db) {
        try {
            String deleteQuery = "DELETE FROM dealer";
            db.execSQL(deleteQuery);
            db.execSQL("VACUUM");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Same pattern as isCategoryMissing, on district keyed by district_id. insertDistrict uses it
     * to decide whether to insert.
     */
    public Boolean isDistrictMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM district WHERE district_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return isMissing;
    }

    /**
     * Inserts an order reason only when reason_id is new; updateOrderReason renames an existing
     * one. Returns true when a row is added or already present, and false only after an
     * SQLiteException.
     */
    public Boolean insertOrderReason(SQLiteDatabase db, int id, String reason) {
        Boolean isInserted = false;

        try {
            if (isOrderReasonMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("reason_id", id);
                cv.put("reason_name", reason);


                db.insert("order_reason", null, cv);
                isInserted = true;
            } else {
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;


    }

    /**
     * Inserts a district with its hq_id only when the id is new; getDistrictsByHq later selects
     * districts by that hq_id. Same return rule as insertOrderReason.
     */
    public Boolean insertDistrict(SQLiteDatabase db, int id, String name, int hqId) {
        Boolean isInserted = false;

        try {
            if (isDistrictMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("district_id", id);
                cv.put("district_name", name);
                cv.put("hq_id", hqId);

                db.insert("district", null, cv);
                isInserted = true;
            } else {
                isInserted = true;
            }

        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isInserted;
    }

    /**
     * Rewrites every column except product_id for the row with this id. Returns true even when no
     * row matched, because the count that update returns is not used.
     */
    public Boolean updateProduct(SQLiteDatabase db, int id, String productName, String productImg, String mrp, String ptr, String pts, String brandsId) {
        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("product_name", productName);
            cv.put("product_img", productImg);
            cv.put("product_mrp", mrp);
            cv.put("product_ptr", ptr);
            cv.put("product_pts", pts);
            cv.put("brands_id", brandsId);
            db.update("product", cv,
                    "product_id = " + id, null);
            isUpdated = true;

        } catch (SQLiteException se) {

            se.printStackTrace();

        }

        return isUpdated;
    }

    /**
     * Checks bits for this bit_up_id, bound as text; the id column is TEXT. insertBeat uses the
     * answer to choose between insert and updateBeat.
     */
    public Boolean isBeatMissing(SQLiteDatabase db, String id) {
        Boolean cursorFlag = true;
        Cursor cursor;
        int cursorCount = 0;
        String checkQuery = "SELECT * FROM bits WHERE bit_up_id = ?";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            cursorCount = cursor.getCount();

            if (cursorCount > 0) {
                cursorFlag = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();

        } catch (IllegalStateException ie) {
            ie.printStackTrace();

        }

        return cursorFlag;
    }

    /**
     * Renames the dealer with this id. Returns true whenever no SQLiteException occurs, whether or
     * not a row matched.
     */
    public Boolean updateDealerName(SQLiteDatabase db, String id, String name) {
        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("dealer_name", name);

            db.update("dealer", cv,
                    "dealer_id = ?", new String[]{String.valueOf(id)});
            isUpdated = true;

        } catch (SQLiteException se) {

            se.printStackTrace();

        }

        return isUpdated;
    }

    /**
     * Called by insertBeat for a beat that already exists. bit_up_status is overwritten with the
     * value passed in, so the beat's sent or unsent state becomes whatever the caller supplies.
     * Returns true whenever no exception occurs, even if no row matched.
     */
    public Boolean updateBeat(SQLiteDatabase db, String id, String beatName, int beatStatus, int townId) {

        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("bit_up_name", beatName);
            cv.put("bit_up_status", beatStatus);
            cv.put("bit_town_id", townId);
            db.update("bits", cv,
                    "bit_up_id = ?", new String[]{String.valueOf(id)});
            isUpdated = true;


        } catch (SQLiteException se) {

            se.printStackTrace();

        }

        return isUpdated;
    }

    /**
     * Writes every column except expense_code. Returns true even when the WHERE clause matches
     * nothing, which is what happens to a row whose stored status is not 1.
     */
    public Boolean updateExpense(SQLiteDatabase db, String code, String empId, String emEmpId, long emDate,
                                 String emStatus, String expenseType, String expenseDetails, double expenseAmount,
                                 String expenseImage, double expenseLat, double expenseLong, int syncStatus) {
        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("em_id", empId);
            cv.put("em_emp_id", emEmpId);
            cv.put("em_date", emDate);
            cv.put("em_expense_status", emStatus);
            cv.put("expense_type", expenseType);
            cv.put("expense_detail", expenseDetails);
            cv.put("expense_amount", expenseAmount);
            cv.put("expense_bill_image", expenseImage);
            cv.put("expense_lat", expenseLat);
            cv.put("expense_long", expenseLong);
            cv.put("expense_sync_status", syncStatus);
            // Only rows already synced with the server are refreshed
            db.update("add_expense", cv,
                    "expense_code = ? AND expense_sync_status = '1' ", new String[]{String.valueOf(code)});
            isUpdated = true;


        } catch (SQLiteException se) {

            se.printStackTrace();

        }

        return isUpdated;

    }

    /**
     * Called by insertShop for a shop that already exists. It writes shop_remote_image_path but
     * not shop_image_path, so the local image path survives. It returns true even when the status
     * condition leaves the row unchanged, and it logs the remote path for each shop.
     */
    public Boolean updateSyncedShop(SQLiteDatabase db, String shopCode, String shopName, String shopAddress, String pincode,
                                    String mobile, String landline, String gst, String remotePath, String beatId,
                                    double lat, double lng, String type, String category, int synced) {
        Boolean isUpdated = false;

        try {


            ContentValues cv = new ContentValues();
            cv.put("shop_name", shopName);
            cv.put("shop_address", shopAddress);
            cv.put("shop_address", shopAddress);
            cv.put("shop_pincode", pincode);
            cv.put("shop_phone", mobile);
            cv.put("shop_landline", landline);
            cv.put("shop_gst", gst);
            cv.put("shop_bit_id", beatId);
            cv.put("shop_lat", lat);
            cv.put("shop_long", lng);
            cv.put("shop_type", type);
            cv.put("shop_category", category);
            cv.put("shop_sync_status", synced);
            cv.put("shop_remote_image_path", remotePath);
            Log.d("ImageUpdation", "RemoteResponse for " + shopName + ": " + remotePath);
            // Only shops already synced with the server are refreshed
            db.update("shop", cv,
                    "shop_id = ? AND shop_sync_status = '1' ", new String[]{String.valueOf(shopCode)});

            isUpdated = true;


        } catch (SQLiteException se) {

            se.printStackTrace();

        }
        return isUpdated;
    }

    /**
     * Returns every product as a CartItem. Each item receives the value AppState.selectedPosition
     * has at the moment its row is read. The loop starts from before the first row with
     * moveToNext, so an empty table gives an empty list.
     */
    public ArrayList<CartItem> getProducts() {
        Cursor cursor;
        ArrayList<CartItem> mProductList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String queryString = "SELECT * FROM product";
        cursor = db.rawQuery(queryString, null);
        while (cursor.moveToNext()) {
            CartItem ps = new CartItem(AppState.selectedPosition,
                    cursor.getString(cursor.getColumnIndex("product_name")),
                    cursor.getString(cursor.getColumnIndex("product_img")),
                    cursor.getString(cursor.getColumnIndex("product_id")),
                    cursor.getString(cursor.getColumnIndex("product_mrp")),
                    cursor.getString(cursor.getColumnIndex("product_ptr")),
                    cursor.getString(cursor.getColumnIndex("product_pts")));

            mProductList.add(ps);
        }

        return mProductList;
    }

    /**
     * Lists the shops of one beat as ShopItem(id, name, sync status from column 13) and fills the
     * two static counters. With pendingFilter "0", compared ignoring case, every shop is listed
     * and counted, and matchCount counts shops that had a call of type 1 or 0 in the last 12
     * hours. Any other filter lists only shops without such a call and leaves matchCount at 0.
     * Example with 5 shops of which 2 were called: filter "0" gives 5 items and counts 2 of 5;
     * another filter gives 3 items and counts 0 of 3.
     */
    public ArrayList<ShopItem> getShopsForBeat(String beatId, String pendingFilter) {
        Cursor cursor;
        // Resetting the statics first keeps counts from an earlier beat out of this one.
        shopCount = 0;
        matchCount = 0;
        ArrayList<ShopItem> shopList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String queryString = "SELECT * FROM shop WHERE shop_bit_id = ? ";
        cursor = db.rawQuery(queryString, new String[]{String.valueOf(beatId)});

        if (cursor.moveToFirst()) {
            do {
                if (pendingFilter.equalsIgnoreCase("0")) {
                    shopCount++;
                    ShopItem shopItems = new ShopItem(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(13)

                    );
                    shopList.add(shopItems);

                    // getLastSaleShopId returns the shop's own id when it finds a qualifying call
                    // and "0" otherwise, so equality with the current id means the shop was
                    // called. Each shop costs one extra query.
                    String lastSaleIfAny = getLastSaleShopId(cursor.getString(cursor.getColumnIndex("shop_id")));
                    String currentCode = cursor.getString(cursor.getColumnIndex("shop_id"));

                    if (lastSaleIfAny.equalsIgnoreCase(currentCode)) {
                        matchCount++;

                    }

                } else {
                    // On this path matchCount is set back to 0 on every row, so it ends at 0.
                    matchCount = 0;
                    String lastSaleIfAny = getLastSaleShopId(cursor.getString(cursor.getColumnIndex("shop_id")));
                    String currentCode = cursor.getString(cursor.getColumnIndex("shop_id"));
                    if (!lastSaleIfAny.equalsIgnoreCase(currentCode)) {

                        ShopItem shopItems = new ShopItem(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getInt(13)

                        );
                        shopList.add(shopItems);

                        shopCount++;
                    }

                }


            } while (cursor.moveToNext());

            String tagString = " ( " + String.valueOf(matchCount) + " / " + String.valueOf(shopCount) + " ) ";


        }


        return shopList;

    }


    /**
     * Same layout as pendingSyncJson but limited to rows not yet sent: orders with order_status 0,
     * fixes with loc_status 0, shops with shop_sync_status 0, and beats with bit_up_status 0. The
     * index counter again runs across the four sections in that order. The quoted '0' compares
     * numerically because these columns have integer affinity.
     */
    public JSONArray unsyncedDataJson(Context context) {
        JSONArray pendingSyncJsonArray = new JSONArray();
        Integer index = 0;
        String query = "SELECT * FROM orders WHERE order_status = '0'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject orderJsonObj = new JSONObject();

                try {
                    orderJsonObj.put("action", "save_order");
                    orderJsonObj.put("index", index);

                    orderJsonObj.put("call_id", cursor.getString(0));
                    orderJsonObj.put("identity_pic", "");
                    orderJsonObj.put("shop_id", cursor.getString(2));
                    orderJsonObj.put("latitude", cursor.getString(3));
                    orderJsonObj.put("longitude", cursor.getString(4));
                    orderJsonObj.put("accuracy", cursor.getString(5));
                    orderJsonObj.put("dealer_code", cursor.getString(6));
                    orderJsonObj.put("total_qty", cursor.getString(7));
                    orderJsonObj.put("grand_total", cursor.getString(8));
                    orderJsonObj.put("order_reason", cursor.getString(9));
                    orderJsonObj.put("order_type", cursor.getString(10));
                    orderJsonObj.put("time", cursor.getString(11));
                    orderJsonObj.put("order_details", orderDetailsJson(context, db, cursor.getString(0)));
                    pendingSyncJsonArray.put(orderJsonObj);
                    index++;
                } catch (JSONException je) {
                    je.printStackTrace();
                }


            } while (cursor.moveToNext());

        }
        cursor.close();
        String queryLoc = "SELECT * FROM location WHERE loc_status = '0' ";
        Cursor cursorLoc = db.rawQuery(queryLoc, null);
        if (cursorLoc.moveToFirst()) {

            do {
                JSONObject locationJsonObject = new JSONObject();
                try {
                    locationJsonObject.put("action", "save_location");
                    locationJsonObject.put("index", index);
                    locationJsonObject.put("accuracy", cursorLoc.getString(3));
                    locationJsonObject.put("latitude", cursorLoc.getString(2));
                    locationJsonObject.put("longitude", cursorLoc.getString(1));
                    locationJsonObject.put("time", cursorLoc.getString(0));

                    pendingSyncJsonArray.put(locationJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (cursorLoc.moveToNext());

        }
        cursorLoc.close();


        String queryShop = "SELECT * FROM shop WHERE shop_sync_status = '0'";
        Cursor shopCursor = db.rawQuery(queryShop, null);
        if (shopCursor.moveToFirst()) {
            do {
                JSONObject shopJsonObject = new JSONObject();
                try {

                    shopJsonObject.put("action", "save_shop");
                    shopJsonObject.put("index", index);
                    shopJsonObject.put("Shopcode", shopCursor.getString(0));
                    shopJsonObject.put("Shopname", shopCursor.getString(1));
                    shopJsonObject.put("Address", shopCursor.getString(2));
                    shopJsonObject.put("Pincode", shopCursor.getString(3));
                    shopJsonObject.put("shop_mobile", shopCursor.getString(4));
                    shopJsonObject.put("shop_landline", shopCursor.getString(5));
                    shopJsonObject.put("GST", shopCursor.getString(6));
                    shopJsonObject.put("Identity_pic", "");
                    shopJsonObject.put("Bitid", shopCursor.getString(8));
                    shopJsonObject.put("Latitude", shopCursor.getString(9));
                    shopJsonObject.put("Longitude", shopCursor.getString(10));
                    shopJsonObject.put("Type", shopCursor.getString(11));
                    shopJsonObject.put("Category", shopCursor.getString(12));

                    pendingSyncJsonArray.put(shopJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (shopCursor.moveToNext());

        }
        shopCursor.close();
        String queryBit = "SELECT * FROM bits WHERE bit_up_status = '0' ";
        Cursor beatCursor = db.rawQuery(queryBit, null);
        if (beatCursor.moveToFirst()) {
            do {
                JSONObject beatJsonObject = new JSONObject();
                try {

                    beatJsonObject.put("action", "save_beats");
                    beatJsonObject.put("index", index);
                    beatJsonObject.put("bit_code", beatCursor.getString(0));
                    beatJsonObject.put("bit_name", beatCursor.getString(1));
                    beatJsonObject.put("town_id", beatCursor.getString(2));


                    pendingSyncJsonArray.put(beatJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (beatCursor.moveToNext());
        }
        return pendingSyncJsonArray;

    }


    /**
     * Selects orders whose order_time is later than now minus a window picked by month: "today"
     * means 12 hours, "yesterday" 48 hours, then 7, 15 and 30 days. The three later sections are
     * not windowed. They add the unsent fixes, shops and beats exactly as unsyncedDataJson does,
     * continuing the same index.
     */
    public JSONArray getOrdersByPeriodJson(Context context, String month) {
        JSONArray pendingSyncJsonArray = new JSONArray();
        Integer index = 0;
        String query;
        switch (month) {
            case "today":
                query = "SELECT * FROM orders WHERE order_time > "
                        + "'" + (System.currentTimeMillis() - (12 * 60 * 60 * 1000)) + "'";
                break;
            case "yesterday":
                query = "SELECT * FROM orders WHERE order_time > "
                        + "'" + (System.currentTimeMillis() - (2 * 24 * 60 * 60 * 1000)) + "'";
                break;
            case "sevenday":
                query = "SELECT * FROM orders WHERE order_time > "
                        + "'" + (System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)) + "'";
                break;
            case "fifteenday":
                query = "SELECT * FROM orders WHERE order_time > "
                        + "'" + (System.currentTimeMillis() - (15 * 24 * 60 * 60 * 1000)) + "'";
                break;
            case "month":
                query = "SELECT * FROM orders WHERE order_time > "
                        + "'" + (System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)) + "'";
                break;
            default:
                query = "SELECT * FROM orders WHERE ";
                break;


        }


        // Logs the SQL text that was built.
        Log.d("ResponseQuery", query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject orderJsonObj = new JSONObject();

                try {
                    orderJsonObj.put("action", "save_order");
                    orderJsonObj.put("index", index);

                    orderJsonObj.put("call_id", cursor.getString(0));
                    orderJsonObj.put("identity_pic", "");
                    orderJsonObj.put("shop_id", cursor.getString(2));
                    orderJsonObj.put("latitude", cursor.getString(3));
                    orderJsonObj.put("longitude", cursor.getString(4));
                    orderJsonObj.put("accuracy", cursor.getString(5));
                    orderJsonObj.put("dealer_code", cursor.getString(6));
                    orderJsonObj.put("total_qty", cursor.getString(7));
                    orderJsonObj.put("grand_total", cursor.getString(8));
                    orderJsonObj.put("order_reason", cursor.getString(9));
                    orderJsonObj.put("order_type", cursor.getString(10));
                    orderJsonObj.put("time", cursor.getString(11));
                    orderJsonObj.put("order_details", orderDetailsJson(context, db, cursor.getString(0)));
                    pendingSyncJsonArray.put(orderJsonObj);
                    index++;
                } catch (JSONException je) {
                    je.printStackTrace();
                }


            } while (cursor.moveToNext());

        }
        cursor.close();
        String queryLoc = "SELECT * FROM location WHERE loc_status = '0' ";
        Cursor cursorLoc = db.rawQuery(queryLoc, null);
        if (cursorLoc.moveToFirst()) {

            do {
                JSONObject locationJsonObject = new JSONObject();
                try {
                    locationJsonObject.put("action", "save_location");
                    locationJsonObject.put("index", index);
                    locationJsonObject.put("accuracy", cursorLoc.getString(3));
                    locationJsonObject.put("latitude", cursorLoc.getString(2));
                    locationJsonObject.put("longitude", cursorLoc.getString(1));
                    locationJsonObject.put("time", cursorLoc.getString(0));

                    pendingSyncJsonArray.put(locationJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (cursorLoc.moveToNext());

        }
        cursorLoc.close();


        String queryShop = "SELECT * FROM shop WHERE shop_sync_status = '0'";
        Cursor shopCursor = db.rawQuery(queryShop, null);
        if (shopCursor.moveToFirst()) {
            do {
                JSONObject shopJsonObject = new JSONObject();
                try {

                    shopJsonObject.put("action", "save_shop");
                    shopJsonObject.put("index", index);
                    shopJsonObject.put("Shopcode", shopCursor.getString(0));
                    shopJsonObject.put("Shopname", shopCursor.getString(1));
                    shopJsonObject.put("Address", shopCursor.getString(2));
                    shopJsonObject.put("Pincode", shopCursor.getString(3));
                    shopJsonObject.put("shop_mobile", shopCursor.getString(4));
                    shopJsonObject.put("shop_landline", shopCursor.getString(5));
                    shopJsonObject.put("GST", shopCursor.getString(6));
                    shopJsonObject.put("Identity_pic", "");
                    shopJsonObject.put("Bitid", shopCursor.getString(8));
                    shopJsonObject.put("Latitude", shopCursor.getString(9));
                    shopJsonObject.put("Longitude", shopCursor.getString(10));
                    shopJsonObject.put("Type", shopCursor.getString(11));
                    shopJsonObject.put("Category", shopCursor.getString(12));

                    pendingSyncJsonArray.put(shopJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (shopCursor.moveToNext());

        }
        shopCursor.close();
        String queryBit = "SELECT * FROM bits WHERE bit_up_status = '0' ";
        Cursor beatCursor = db.rawQuery(queryBit, null);
        if (beatCursor.moveToFirst()) {
            do {
                JSONObject beatJsonObject = new JSONObject();
                try {

                    beatJsonObject.put("action", "save_beats");
                    beatJsonObject.put("index", index);
                    beatJsonObject.put("bit_code", beatCursor.getString(0));
                    beatJsonObject.put("bit_name", beatCursor.getString(1));
                    beatJsonObject.put("town_id", beatCursor.getString(2));


                    pendingSyncJsonArray.put(beatJsonObject);
                    index++;

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } while (beatCursor.moveToNext());
        }
        return pendingSyncJsonArray;
    }

    /**
     * Reads one order by position (LIMIT index,1) together with its line items, wrapped as
     * {"Empid", "order": [one object]}. Empid is put before the row is read, but the object is
     * returned only when a row was found; past the last row the result is null.
     */
    public JSONObject orderJsonAt(Context context, Integer index) {

        JSONObject orderListJsonObj = new JSONObject();
        JSONArray orderArray = new JSONArray();
        String query = "SELECT * FROM orders LIMIT " + index + ",1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            orderListJsonObj.put("Empid", AppHelper.getId(context));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (cursor.moveToFirst()) {
            do {
                JSONObject orderJsonObj = new JSONObject();

                try {
                    orderJsonObj.put("call_id", cursor.getString(0));
                    orderJsonObj.put("identity_pic", "");
                    orderJsonObj.put("shop_id", cursor.getString(2));
                    orderJsonObj.put("latitude", cursor.getString(3));
                    orderJsonObj.put("longitude", cursor.getString(4));
                    orderJsonObj.put("accuracy", cursor.getString(5));
                    orderJsonObj.put("dealer_code", cursor.getString(6));
                    orderJsonObj.put("total_qty", cursor.getString(7));
                    orderJsonObj.put("grand_total", cursor.getString(8));
                    orderJsonObj.put("order_reason", cursor.getString(9));
                    orderJsonObj.put("order_type", cursor.getString(10));
                    orderJsonObj.put("time", cursor.getString(11));
                    orderJsonObj.put("order_details", orderDetailsJson(context, db, cursor.getString(0)));
                    orderArray.put(orderJsonObj);

                } catch (JSONException je) {
                    je.printStackTrace();
                }


            } while (cursor.moveToNext());

        }


        if (orderArray.length() > 0) {
            try {
                orderListJsonObj.put("order", orderArray);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return orderListJsonObj;
        }
        return null;
    }

    /**
     * Inserts a shop category only when its id is new; updateCategory renames an existing one.
     * True when inserted or already present, false only after an SQLiteException.
     */
    public Boolean insertCategory(SQLiteDatabase db, int id, String name) {
        try {
            if (isCategoryMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("category_id", id);
                cv.put("category_name", name);
                db.insert("shop_category", null, cv);
                return true;
            }
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts a headquarter with its state_id only when hq_id is new. Same return rule as
     * insertCategory.
     */
    public Boolean insertHeadquarter(SQLiteDatabase db, int id, String name, int stateId) {
        try {
            if (isHeadquarterMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("hq_id", id);
                cv.put("hq_name", name);
                cv.put("state_id", stateId);
                db.insert("headquarter", null, cv);
                return true;
            }
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Checks dealer for this dealer_id, bound as text. insertDealer uses the answer to skip
     * dealers already stored.
     */
    public Boolean isDealerMissing(SQLiteDatabase db, String id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM dealer WHERE dealer_id = ?";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(id)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Returns every beat as a BeatItem with the id from column 0, the name from column 1 and the
     * status from column 3; the town in column 2 is not used. Each beat is also logged.
     */
    public ArrayList<BeatItem> getBeats() {
        ArrayList<BeatItem> beatList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM bits", null);
        if (cursor.moveToFirst()) {
            do {
                BeatItem beatItem = new BeatItem(cursor.getString(0), cursor.getString(1), cursor.getInt(3));
                beatList.add(beatItem);
                Log.d(LogTags.dbTag, "BeatID: " + beatItem.id + " BeatName: " + beatItem.name + " BeatStatus: " + beatItem.status);
            } while (cursor.moveToNext());
        }
        return beatList;
    }

    /**
     * Returns the five latest orders of one shop, newest first, in the same map layout as
     * getOrders. Like getOrders, it closes the shared handle when it finishes.
     */
    public ArrayList<HashMap<String, String>> getRecentOrdersForShop(String shopId) {
        ArrayList<HashMap<String, String>> orderList = new ArrayList<>();
        String query = "SELECT * FROM orders WHERE order_shop_id=? ORDER BY order_time DESC LIMIT 5";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(shopId)});
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> order = new HashMap<>();
                    order.put("order_id", cursor.getString(0));
                    order.put("order_image", cursor.getString(1));
                    order.put("order_shop_id", cursor.getString(2));
                    order.put("order_lat", cursor.getString(3));
                    order.put("order_long", cursor.getString(4));
                    order.put("order_accuracy", cursor.getString(5));
                    order.put("order_dealer_code", cursor.getString(6));
                    order.put("order_total_qty", cursor.getString(7));
                    order.put("order_grand_total", cursor.getString(8));
                    order.put("order_reason", cursor.getString(9));
                    order.put("order_type", cursor.getString(10));
                    order.put("order_time", cursor.getString(11));
                    order.put("order_status", cursor.getString(12));
                    orderList.add(order);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return orderList;
    }

    /**
     * Collects unsent beats (status 0) as {"Empid", "bits": [...]}. Returns null when there are
     * none, or when adding Empid throws.
     */
    public JSONObject unsyncedBeatsJson(Context context) {
        JSONObject beatListJsonObj = new JSONObject();
        JSONArray beatArray = new JSONArray();
        String query = "SELECT * FROM bits WHERE bit_up_status = '0' ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject beatJsonObject = new JSONObject();
                try {
                    beatJsonObject.put("bit_code", cursor.getString(0));
                    beatJsonObject.put("bit_name", cursor.getString(1));
                    beatJsonObject.put("town_id", cursor.getString(2));
                    beatArray.put(beatJsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (beatArray.length() > 0) {
            try {
                beatListJsonObj.put("Empid", AppHelper.getId(context));
                beatListJsonObj.put("bits", beatArray);
                return beatListJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Reads one shop by position, with the same fields as the shop section of pendingSyncJson,
     * wrapped with Empid under "shop". Returns null past the last row.
     */
    public JSONObject shopJsonAt(Context context, Integer index) {
        JSONObject shopListJsonObj = new JSONObject();
        JSONArray shopArray = new JSONArray();
        String query = "SELECT * FROM shop LIMIT " + index + ",1";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject shopJsonObject = new JSONObject();
                try {
                    shopJsonObject.put("Shopcode", cursor.getString(0));
                    shopJsonObject.put("Shopname", cursor.getString(1));
                    shopJsonObject.put("Address", cursor.getString(2));
                    shopJsonObject.put("Pincode", cursor.getString(3));
                    shopJsonObject.put("shop_mobile", cursor.getString(4));
                    shopJsonObject.put("shop_landline", cursor.getString(5));
                    shopJsonObject.put("GST", cursor.getString(6));
                    shopJsonObject.put("Identity_pic", "");
                    shopJsonObject.put("Bitid", cursor.getString(8));
                    shopJsonObject.put("Latitude", cursor.getString(9));
                    shopJsonObject.put("Longitude", cursor.getString(10));
                    shopJsonObject.put("Type", cursor.getString(11));
                    shopJsonObject.put("Category", cursor.getString(12));
                    shopArray.put(shopJsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (shopArray.length() > 0) {
            try {
                shopListJsonObj.put("Empid", AppHelper.getId(context));
                shopListJsonObj.put("shop", shopArray);
                return shopListJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same pattern as isCategoryMissing, on headquarter keyed by hq_id. insertHeadquarter uses it.
     */
    public Boolean isHeadquarterMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM headquarter WHERE hq_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Inserts a state only when state_id is new; updateState renames an existing one. True when
     * inserted or already present, false only after an SQLiteException.
     */
    public Boolean insertState(SQLiteDatabase db, int id, String name) {
        try {
            if (isStateMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("state_id", id);
                cv.put("state_name", name);
                db.insert("state", null, cv);
                return true;
            }
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts a town with its district_id only when town_id is new; getTownsByDistrict later
     * selects towns by that district_id. Same return rule as insertState.
     */
    public Boolean insertTown(SQLiteDatabase db, int id, String name, int districtId) {
        try {
            if (isTownMissing(db, id)) {
                ContentValues cv = new ContentValues();
                cv.put("town_id", id);
                cv.put("town_name", name);
                cv.put("district_id", districtId);
                db.insert("town", null, cv);
                return true;
            }
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Checks orders for this order_id, bound as text. insertOrder uses the answer to skip orders
     * already stored.
     */
    public Boolean isOrderMissing(SQLiteDatabase db, String orderId) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM orders WHERE order_id = ? ";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(orderId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * product_id is UNIQUE, so the list holds at most one map. Most columns are read by position;
     * product_pts is read by name.
     */
    public ArrayList<HashMap<String, String>> getProductById(String productId) {
        ArrayList<HashMap<String, String>> productList = new ArrayList<>();
        String query = "SELECT * FROM product WHERE product_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(productId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> product = new HashMap<>();
                product.put("product_id", cursor.getString(0));
                product.put("product_name", cursor.getString(1));
                product.put("product_img", cursor.getString(2));
                product.put("product_mrp", cursor.getString(3));
                product.put("product_ptr", cursor.getString(4));
                product.put("product_pts", cursor.getString(cursor.getColumnIndex("product_pts")));
                productList.add(product);
            } while (cursor.moveToNext());
        }
        return productList;
    }

    /**
     * Collects every beat, whatever its status, in the same shape as unsyncedBeatsJson. Returns
     * null when the table is empty.
     */
    public JSONObject allBeatsJson(Context context) {
        JSONObject beatListJsonObj = new JSONObject();
        JSONArray beatArray = new JSONArray();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM bits", null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject beatJsonObject = new JSONObject();
                try {
                    beatJsonObject.put("bit_code", cursor.getString(0));
                    beatJsonObject.put("bit_name", cursor.getString(1));
                    beatJsonObject.put("town_id", cursor.getString(2));
                    beatArray.put(beatJsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (beatArray.length() > 0) {
            try {
                beatListJsonObj.put("Empid", AppHelper.getId(context));
                beatListJsonObj.put("bits", beatArray);
                return beatListJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same pattern as isCategoryMissing, on order_reason keyed by reason_id. insertOrderReason
     * uses it.
     */
    public Boolean isOrderReasonMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM order_reason WHERE reason_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Inserts a product type unless both id and name already match, the same rule as
     * isBrandMissing. product_type has no unique constraint, so a changed name adds a second row
     * with the same type_id.
     */
    public Boolean insertProductType(SQLiteDatabase db, int id, String name) {
        try {
            if (isProductTypeMissing(db, id, name)) {
                ContentValues cv = new ContentValues();
                cv.put("type_id", id);
                cv.put("type_name", name);
                db.insert("product_type", null, cv);
                return true;
            }
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Sets a brand's name and type by brand_id, with the id written into the SQL text. Returns
     * true whenever no exception occurs, whether or not a row matched.
     */
    public Boolean updateProductBrand(SQLiteDatabase db, int id, String brandName, int brandTypeId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("brand_name", brandName);
            cv.put("type_id", brandTypeId);
            db.update("product_brand", cv, "brand_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    // True when the order was placed within the last 24 hours and is a productive call
    public Boolean isRecentProductiveOrder(SQLiteDatabase db, String orderId) {
        // An unknown order id leaves the result false. order_time is read as a long and order_type
        // as an int, and the type must equal 1.
        Boolean isRecent = false;
        String query = "SELECT * FROM orders WHERE order_id = ? ";
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(orderId)});
            if (cursor.moveToFirst()) {
                // 86,400,000 ms is 24*60*60*1000, one day back from the current moment.
                long since = System.currentTimeMillis() - 86400000L;
                if (cursor.getLong(cursor.getColumnIndex("order_time")) > since
                        && cursor.getInt(cursor.getColumnIndex("order_type")) == 1) {
                    isRecent = true;
                }
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isRecent;
    }

    /**
     * Returns all 15 shop columns of the matching row as text, keyed by column name. shop_id has
     * no unique constraint, but insertShop adds a row only when the id is new, so normally there
     * is one map.
     */
    public ArrayList<HashMap<String, String>> getShopById(String shopId) {
        ArrayList<HashMap<String, String>> shopList = new ArrayList<>();
        String query = "SELECT * FROM shop WHERE shop_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(shopId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> shop = new HashMap<>();
                shop.put("shop_id", cursor.getString(0));
                shop.put("shop_name", cursor.getString(1));
                shop.put("shop_address", cursor.getString(2));
                shop.put("shop_pincode", cursor.getString(3));
                shop.put("shop_phone", cursor.getString(4));
                shop.put("shop_landline", cursor.getString(5));
                shop.put("shop_gst", cursor.getString(6));
                shop.put("shop_image_path", cursor.getString(7));
                shop.put("shop_bit_id", cursor.getString(8));
                shop.put("shop_lat", cursor.getString(9));
                shop.put("shop_long", cursor.getString(10));
                shop.put("shop_type", cursor.getString(11));
                shop.put("shop_category", cursor.getString(12));
                shop.put("shop_sync_status", cursor.getString(13));
                shop.put("shop_remote_image_path", cursor.getString(14));
                shopList.add(shop);
            } while (cursor.moveToNext());
        }
        return shopList;
    }

    /**
     * Collects the first unsent expense (status 0, LIMIT 1, no ORDER BY) as {"Empid", "expenses":
     * [one object]}, or null when none. getUnsyncedExpenseImage runs the identical query for that
     * row's bill image path. If the table does not change between the two calls, they describe the
     * same row.
     */
    public JSONObject unsyncedExpenseJson(Context context) {
        JSONObject expenseJsonObj = new JSONObject();
        JSONArray expenseArray = new JSONArray();
        Cursor cursor = this.getReadableDatabase()
                .rawQuery("SELECT * FROM add_expense WHERE expense_sync_status = '0' LIMIT 1", null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject expenseObject = new JSONObject();
                try {
                    expenseObject.put("expense_code", cursor.getString(cursor.getColumnIndex("expense_code")));
                    expenseObject.put("date", cursor.getString(cursor.getColumnIndex("em_date")));
                    expenseObject.put("expense_type", cursor.getString(cursor.getColumnIndex("expense_type")));
                    expenseObject.put("expense_detail", cursor.getString(cursor.getColumnIndex("expense_detail")));
                    expenseObject.put("expense_amount", cursor.getString(cursor.getColumnIndex("expense_amount")));
                    expenseObject.put("lat", cursor.getString(cursor.getColumnIndex("expense_lat")));
                    expenseObject.put("long", cursor.getString(cursor.getColumnIndex("expense_long")));
                    expenseArray.put(expenseObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (expenseArray.length() > 0) {
            try {
                expenseJsonObj.put("Empid", AppHelper.getId(context));
                expenseJsonObj.put("expenses", expenseArray);
                return expenseJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Same pattern as isCategoryMissing, on state keyed by state_id. insertState uses it.
     */
    public Boolean isStateMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM state WHERE state_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Sets a district's name and hq_id by district_id. Returns true whenever no exception occurs,
     * even if no row matched.
     */
    public Boolean updateDistrict(SQLiteDatabase db, int id, String name, int hqId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("district_name", name);
            cv.put("hq_id", hqId);
            db.update("district", cv, "district_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Checks shop for this shop_id, bound as text. insertShop uses the answer to choose between
     * insert and updateSyncedShop.
     */
    public Boolean isShopMissing(SQLiteDatabase db, String shopCode) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM shop WHERE shop_id = ?";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(shopCode)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Returns the bill image path of the first unsent expense, or "" when there is none. The loop
     * over a LIMIT 1 cursor runs at most once.
     */
    public String getUnsyncedExpenseImage(Context context) {
        Cursor cursor = this.getReadableDatabase()
                .rawQuery("SELECT * FROM add_expense WHERE expense_sync_status = '0' LIMIT 1", null);
        String imagePath;
        if (cursor.moveToFirst()) {
            do {
                imagePath = cursor.getString(cursor.getColumnIndex("expense_bill_image"));
            } while (cursor.moveToNext());
        } else {
            imagePath = "";
        }
        return imagePath;
    }

    /**
     * Returns the brands of one product type as maps of brand_id and brand_name; type_id itself is
     * left out.
     */
    public ArrayList<HashMap<String, String>> getBrandsByType(String typeId) {
        ArrayList<HashMap<String, String>> brandList = new ArrayList<>();
        String query = "SELECT * FROM product_brand WHERE type_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(typeId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> brand = new HashMap<>();
                brand.put("brand_id", cursor.getString(0));
                brand.put("brand_name", cursor.getString(1));
                brandList.add(brand);
            } while (cursor.moveToNext());
        }
        return brandList;
    }

    /**
     * Same pattern as isCategoryMissing, on town keyed by town_id. insertTown uses it.
     */
    public Boolean isTownMissing(SQLiteDatabase db, int id) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM town WHERE town_id = " + id;

        try {
            cursor = db.rawQuery(checkQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Sets a headquarter's name and state by hq_id. Returns true whenever no exception occurs,
     * even if no row matched.
     */
    public Boolean updateHeadquarter(SQLiteDatabase db, int id, String name, int stateId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("hq_name", name);
            cv.put("state_id", stateId);
            db.update("headquarter", cv, "hq_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the districts linked to one headquarter, sorted by name A to Z, as id and name maps.
     */
    public ArrayList<HashMap<String, String>> getDistrictsByHq(String hqId) {
        ArrayList<HashMap<String, String>> districtList = new ArrayList<>();
        String query = "SELECT * FROM district WHERE hq_id = ?  ORDER BY district_name ASC";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(hqId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> district = new HashMap<>();
                district.put("district_id", cursor.getString(0));
                district.put("district_name", cursor.getString(1));
                districtList.add(district);
            } while (cursor.moveToNext());
        }
        return districtList;
    }

    /**
     * Collects every unsent fix as {"Empid", "Location": [...]}, with "time" taken from
     * loc_timestamp. The object returned is the one deleteSentLocations expects to receive back
     * once the upload succeeds. Returns null when nothing is pending.
     */
    public JSONObject unsyncedLocationsJson(Context context) {
        JSONObject locationListJsonObj = new JSONObject();
        JSONArray locationArray = new JSONArray();
        String query = "SELECT * FROM location WHERE loc_status = '0' ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject locationJsonObject = new JSONObject();
                try {
                    locationJsonObject.put("accuracy", cursor.getString(3));
                    locationJsonObject.put("latitude", cursor.getString(2));
                    locationJsonObject.put("longitude", cursor.getString(1));
                    locationJsonObject.put("time", cursor.getString(0));
                    locationArray.put(locationJsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (locationArray.length() > 0) {
            try {
                locationListJsonObj.put("Empid", AppHelper.getId(context));
                locationListJsonObj.put("Location", locationArray);
                return locationListJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Deletes the fixes that an upload of unsyncedLocationsJson sent, so a fix saved while the
     * upload was on its way stays for the next one.
     */
    public void deleteSentLocations(SQLiteDatabase db, JSONObject sent) throws JSONException {
        // sent must be a non-null object built by unsyncedLocationsJson; getJSONArray throws
        // JSONException when "Location" is absent. Each "time" string is bound against the integer
        // key, and the column's integer affinity turns it back into a number for the comparison.
        // Matching rows are deleted whatever their loc_status.
        JSONArray locations = sent.getJSONArray("Location");
        // Issues one delete per fix sent, so n fixes make n statements.
        for (int i = 0; i < locations.length(); i++) {
            db.delete("location", "loc_timestamp = ?", new String[]{locations.getJSONObject(i).getString("time")});
        }
    }

    /**
     * Same id-and-name rule as isBrandMissing, on product_type: the id is in the SQL text and the
     * name is bound.
     */
    public Boolean isProductTypeMissing(SQLiteDatabase db, int id, String name) {
        Boolean isMissing = true;
        Cursor cursor;
        String checkQuery = "SELECT * FROM product_type WHERE type_id = " + id + " AND type_name = ? ";

        try {
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(name)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                isMissing = false;
            }
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        return isMissing;
    }

    /**
     * Sets a town's name and district by town_id. Returns true whenever no exception occurs, even
     * if no row matched.
     */
    public Boolean updateTown(SQLiteDatabase db, int id, String name, int districtId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("town_name", name);
            cv.put("district_id", districtId);
            db.update("town", cv, "town_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the name for an expense type id, or null when the id is unknown. If ids repeat, the
     * last matching row read wins.
     */
    public String getExpenseTypeName(String typeId) {
        String query = "SELECT * FROM expense_type WHERE expense_type_id = ? ";
        SQLiteDatabase db = this.getReadableDatabase();
        String typeName = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(typeId)});
        if (cursor.moveToFirst()) {
            do {
                typeName = cursor.getString(cursor.getColumnIndex("expense_type_name"));
            } while (cursor.moveToNext());
        }
        return typeName;
    }

    /**
     * Collects the first unsent order (status 0, LIMIT 1, scan order) with its line items, as
     * {"Empid", "order": [one object]}. Unlike orderJsonAt, the result stays null until a row has
     * actually been read.
     */
    public JSONObject nextUnsyncedOrderJson(Context context) {
        JSONObject orderListJsonObj = new JSONObject();
        JSONArray orderArray = new JSONArray();
        String query = "SELECT * FROM orders WHERE order_status = '0' LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject result = null;
        Cursor cursor = db.rawQuery(query, null);
        try {
            orderListJsonObj.put("Empid", AppHelper.getId(context));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (cursor.moveToFirst()) {
            do {
                JSONObject orderJsonObj = new JSONObject();
                try {
                    orderJsonObj.put("call_id", cursor.getString(0));
                    orderJsonObj.put("identity_pic", "");
                    orderJsonObj.put("shop_id", cursor.getString(2));
                    orderJsonObj.put("latitude", cursor.getString(3));
                    orderJsonObj.put("longitude", cursor.getString(4));
                    orderJsonObj.put("accuracy", cursor.getString(5));
                    orderJsonObj.put("dealer_code", cursor.getString(6));
                    orderJsonObj.put("total_qty", cursor.getString(7));
                    orderJsonObj.put("grand_total", cursor.getString(8));
                    orderJsonObj.put("order_reason", cursor.getString(9));
                    orderJsonObj.put("order_type", cursor.getString(10));
                    orderJsonObj.put("time", cursor.getString(11));
                    orderJsonObj.put("order_details", orderDetailsJson(context, db, cursor.getString(0)));
                    orderArray.put(orderJsonObj);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
            if (orderArray.length() > 0) {
                try {
                    orderListJsonObj.put("order", orderArray);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                result = orderListJsonObj;
            }
        }
        return result;
    }

    // Sets the order back to type 9 and unsynced status
    public boolean markOrderForResync(SQLiteDatabase db, String orderId) {
        // After this call the order counts as unsent again for nextUnsyncedOrderJson and
        // unsyncedDataJson. getLastSaleShopId, getTodayOrderType and isRecentProductiveOrder look
        // only at types 1 or 0, so they no longer treat it as a call. Returns true unless an
        // exception occurs, even for an unknown id.
        try {
            ContentValues cv = new ContentValues();
            cv.put("order_type", 9);
            cv.put("order_status", 0);
            db.update("orders", cv, "order_id = ?", new String[]{String.valueOf(orderId)});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames an expense type by id. Returns true whenever no exception occurs, even if no row
     * matched.
     */
    public Boolean updateExpenseType(SQLiteDatabase db, int id, String name) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("expense_type_name", name);
            db.update("expense_type", cv, "expense_type_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns every headquarter, sorted by name A to Z, as id and name maps.
     */
    public ArrayList<HashMap<String, String>> getHeadquarters(String stateId) {
        ArrayList<HashMap<String, String>> hqList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM headquarter ORDER BY hq_name ASC", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> hq = new HashMap<>();
                hq.put("hq_id", cursor.getString(0));
                hq.put("hq_name", cursor.getString(1));
                hqList.add(hq);
            } while (cursor.moveToNext());
        }
        return hqList;
    }

    /**
     * Collects the first unsent shop (status 0, LIMIT 1) with Empid under "shop". Returns null
     * when there is none.
     */
    public JSONObject unsyncedShopJson(Context context) {
        JSONObject shopListJsonObj = new JSONObject();
        JSONArray shopArray = new JSONArray();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM shop WHERE shop_sync_status = '0' LIMIT 1", null);
        if (cursor.moveToFirst()) {
            do {
                JSONObject shopJsonObject = new JSONObject();
                try {
                    shopJsonObject.put("Shopcode", cursor.getString(0));
                    shopJsonObject.put("Shopname", cursor.getString(1));
                    shopJsonObject.put("Address", cursor.getString(2));
                    shopJsonObject.put("Pincode", cursor.getString(3));
                    shopJsonObject.put("shop_mobile", cursor.getString(4));
                    shopJsonObject.put("shop_landline", cursor.getString(5));
                    shopJsonObject.put("GST", cursor.getString(6));
                    shopJsonObject.put("Identity_pic", "");
                    shopJsonObject.put("Bitid", cursor.getString(8));
                    shopJsonObject.put("Latitude", cursor.getString(9));
                    shopJsonObject.put("Longitude", cursor.getString(10));
                    shopJsonObject.put("Type", cursor.getString(11));
                    shopJsonObject.put("Category", cursor.getString(12));
                    shopArray.put(shopJsonObject);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (shopArray.length() > 0) {
            try {
                shopListJsonObj.put("Empid", AppHelper.getId(context));
                shopListJsonObj.put("shop", shopArray);
                return shopListJsonObj;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Renames an order reason by reason_id. Returns true whenever no exception occurs, even if no
     * row matched.
     */
    public Boolean updateOrderReason(SQLiteDatabase db, int id, String reason) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("reason_name", reason);
            db.update("order_reason", cv, "reason_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the products of one brand, matched on brands_id; each map holds columns 0 to 5 and
     * leaves out brands_id.
     */
    public ArrayList<HashMap<String, String>> getProductsByBrand(String brandId) {
        ArrayList<HashMap<String, String>> productList = new ArrayList<>();
        String query = "SELECT * FROM product WHERE brands_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(brandId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> product = new HashMap<>();
                product.put("product_id", cursor.getString(0));
                product.put("product_name", cursor.getString(1));
                product.put("product_img", cursor.getString(2));
                product.put("product_mrp", cursor.getString(3));
                product.put("product_ptr", cursor.getString(4));
                product.put("product_pts", cursor.getString(5));
                productList.add(product);
            } while (cursor.moveToNext());
        }
        return productList;
    }

    /**
     * Renames a shop category by id. Returns true whenever no exception occurs, even if no row
     * matched.
     */
    public Boolean updateCategory(SQLiteDatabase db, int id, String name) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("category_name", name);
            db.update("shop_category", cv, "category_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the line items of one order with all eight columns, read by position and keyed by
     * column name.
     */
    public ArrayList<HashMap<String, String>> getProductOrders(String callId) {
        ArrayList<HashMap<String, String>> productOrderList = new ArrayList<>();
        String query = "SELECT * FROM product_orders WHERE order_pv_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(callId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> productOrder = new HashMap<>();
                productOrder.put("order_pv_id", cursor.getString(0));
                productOrder.put("order_random_id", cursor.getString(1));
                productOrder.put("order_product_id", cursor.getString(2));
                productOrder.put("order_product_qty", cursor.getString(3));
                productOrder.put("order_product_mrp", cursor.getString(4));
                productOrder.put("order_product_ptr", cursor.getString(5));
                productOrder.put("order_product_pts", cursor.getString(6));
                productOrder.put("order_product_status", cursor.getString(7));
                productOrderList.add(productOrder);
            } while (cursor.moveToNext());
        }
        return productOrderList;
    }

    /**
     * Renames a state by id. Returns true whenever no exception occurs, even if no row matched.
     */
    public Boolean updateState(SQLiteDatabase db, int id, String name) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("state_name", name);
            db.update("state", cv, "state_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the dealers whose dealer_parent_id equals parentId, in the same map layout as
     * getDealersByType.
     */
    public ArrayList<HashMap<String, String>> getDealersByParent(String parentId) {
        ArrayList<HashMap<String, String>> dealersList = new ArrayList<>();
        String query = "SELECT * FROM dealer WHERE dealer_parent_id = ? ";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(parentId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> dealers = new HashMap<>();
                dealers.put("dealer_id", cursor.getString(0));
                dealers.put("dealer_name", cursor.getString(1));
                dealers.put("dealer_parent_id", cursor.getString(2));
                dealers.put("dealer_type", cursor.getString(3));
                dealersList.add(dealers);
            } while (cursor.moveToNext());
        }
        return dealersList;
    }

    /**
     * Renames a product type by type_id. Returns true whenever no exception occurs, even if no row
     * matched.
     */
    public Boolean updateProductType(SQLiteDatabase db, int id, String name) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type_name", name);
            db.update("product_type", cv, "type_id = " + id, null);
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    // Returns the shop id when the shop has a productive or zero call in the last 12 hours, else "0"
    public String getLastSaleShopId(String shopId) {
        // 43,200,000 ms is 12 hours. The cutoff sits in the SQL as a quoted number, and
        // order_time's integer affinity makes the comparison numeric. Example: a shop with one
        // type 9 row and one type 0 row in the window gives its id; with only the type 9 row it
        // gives "0".
        String query = "SELECT * FROM orders WHERE order_shop_id = ? AND order_time > '"
                + (System.currentTimeMillis() - 43200000L) + "'";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(shopId)});
        String lastShopId;
        if (cursor.moveToFirst()) {
            lastShopId = "0";
            do {
                if (cursor.getString(cursor.getColumnIndex("order_type")).equalsIgnoreCase("1")
                        || cursor.getString(cursor.getColumnIndex("order_type")).equalsIgnoreCase("0")) {
                    lastShopId = cursor.getString(cursor.getColumnIndex("order_shop_id"));
                }
            } while (cursor.moveToNext());
        } else {
            lastShopId = "0";
        }
        return lastShopId;
    }

    /**
     * Returns every shop category as id and name maps, in scan order.
     */
    public ArrayList<HashMap<String, String>> getShopCategories() {
        ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM shop_category", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> category = new HashMap<>();
                category.put("category_id", cursor.getString(0));
                category.put("category_name", cursor.getString(1));
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        return categoryList;
    }

    // Order type of the shop's last call in the last 12 hours: 1, 0, or -1 when none
    public int getTodayOrderType(String shopId) {
        String query = "SELECT * FROM orders WHERE order_shop_id = ? AND order_time > '"
                + (System.currentTimeMillis() - 43200000L) + "'";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(shopId)});
        int orderType;
        if (cursor.moveToFirst()) {
            do {
                // Each row overwrites orderType, so the last row the cursor visits decides, and
                // without ORDER BY that follows SQLite's scan order. Example: rows of type 1 and
                // then 9 give -1; rows of type 9 and then 0 give 0.
                orderType = cursor.getString(cursor.getColumnIndex("order_type")).equalsIgnoreCase("1") ? 1
                        : cursor.getString(cursor.getColumnIndex("order_type")).equalsIgnoreCase("0") ? 0 : -1;
            } while (cursor.moveToNext());
        } else {
            orderType = -1;
        }
        return orderType;
    }

    /**
     * Returns every expense type as an ExpenseTypeItem holding the id and name from columns 0 and
     * 1.
     */
    public ArrayList<ExpenseTypeItem> getExpenseTypes() {
        ArrayList<ExpenseTypeItem> expenseTypeList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM expense_type", null);
        if (cursor.moveToFirst()) {
            do {
                ExpenseTypeItem expenseTypeItem = new ExpenseTypeItem();
                expenseTypeItem.setId(cursor.getString(0));
                expenseTypeItem.setName(cursor.getString(1));
                expenseTypeList.add(expenseTypeItem);
            } while (cursor.moveToNext());
        }
        return expenseTypeList;
    }

    /**
     * Counts notifications still at status 0: saved by saveNotification and not yet passed to
     * markNotificationRead. Returns 0 when the query fails.
     */
    public Integer getUnreadNotificationCount() {
        Integer count = 0;
        try {
            Cursor cursor = this.getWritableDatabase()
                    .rawQuery("SELECT * FROM notifications_table WHERE notification_status = 0", null);
            cursor.moveToFirst();
            count = cursor.getCount();
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        Log.d("DBHelper", "Query Found " + count);
        return count;
    }

    /**
     * Returns the towns of one district, sorted by name A to Z, as id and name maps.
     */
    public ArrayList<HashMap<String, String>> getTownsByDistrict(String districtId) {
        ArrayList<HashMap<String, String>> townList = new ArrayList<>();
        String query = "SELECT * FROM town WHERE district_id = ?  ORDER BY town_name ASC";
        Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(districtId)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> town = new HashMap<>();
                town.put("town_id", cursor.getString(0));
                town.put("town_name", cursor.getString(1));
                townList.add(town);
            } while (cursor.moveToNext());
        }
        return townList;
    }

    /**
     * Runs once, when the file is first created, inside the framework's transaction: it creates
     * every table and seeds app_version with "1". The column order here fixes the positions that
     * the getString(n) calls throughout this class rely on. Only location, product and
     * notifications_table carry a key or unique constraint; elsewhere uniqueness rests on the
     * ...Missing checks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A column with INTEGER affinity still keeps a fractional value such as 12.97 as REAL,
        // because it cannot be converted to an integer without loss. So coordinates and accuracy
        // are stored in full.
        db.execSQL("CREATE TABLE location (loc_timestamp INTEGER PRIMARY KEY,longitude INTEGER NOT NULL,latitude INTEGER NOT NULL,loc_accuracy INTEGER NOT NULL,loc_status INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE app_version (sync_version TEXT NOT NULL)");
        db.execSQL("CREATE TABLE state (state_id INTEGER NOT NULL,state_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE shop_category (category_id INTEGER NOT NULL,category_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE order_reason (reason_id INTEGER NOT NULL,reason_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE headquarter (hq_id INTEGER NOT NULL,hq_name TEXT NOT NULL,state_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE expense_type (expense_type_id INTEGER NOT NULL,expense_type_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE district (district_id INTEGER NOT NULL,district_name TEXT NOT NULL,hq_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE town (town_id INTEGER NOT NULL,town_name TEXT NOT NULL,district_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE bits (bit_up_id TEXT NOT NULL,bit_up_name TEXT NOT NULL,bit_town_id INTEGER NOT NULL,bit_up_status INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE shop (shop_id TEXT NOT NULL,shop_name TEXT NOT NULL,shop_address TEXT,shop_pincode INTEGER,shop_phone INTEGER,shop_landline TEXT,shop_gst TEXT,shop_image_path TEXT,shop_bit_id TEXT NOT NULL,shop_lat INTEGER NOT NULL,shop_long INTEGER NOT NULL,shop_type TEXT NOT NULL,shop_category TEXT NOT NULL,shop_sync_status INTEGER NOT NULL, shop_remote_image_path TEXT)");
        db.execSQL("CREATE TABLE add_expense (expense_code TEXT NOT NULL,em_id TEXT ,em_emp_id TEXT ,em_date TEXT ,em_expense_status TEXT ,expense_type TEXT NOT NULL,expense_detail TEXT,expense_amount INTEGER NOT NULL,expense_lat INTEGER NOT NULL,expense_long INTEGER NOT NULL,expense_bill_image TEXT NOT NULL,expense_sync_status INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE product (product_id INTEGER UNIQUE,product_name TEXT NOT NULL,product_img TEXT NOT NULL,product_mrp INTEGER NOT NULL,product_ptr INTEGER NOT NULL,product_pts INTEGER NOT NULL,brands_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE orders (order_id TEXT NOT NULL,order_image TEXT NOT NULL,order_shop_id INTEGER NOT NULL,order_lat INTEGER NOT NULL,order_long INTEGER NOT NULL,order_accuracy INTEGER NOT NULL,order_dealer_code INTEGER NOT NULL,order_total_qty INTEGER NOT NULL,order_grand_total INTEGER NOT NULL,order_reason INTEGER NOT NULL,order_type INTEGER NOT NULL,order_time INTEGER NOT NULL,order_status INTEGER NOT NULL, order_remote_image TEXT)");
        db.execSQL("CREATE TABLE product_type (type_id INTEGER NOT NULL,type_name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE product_brand (brand_id INTEGER NOT NULL,brand_name TEXT NOT NULL,type_id INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE product_orders (order_pv_id INTEGER NOT NULL,order_random_id INTEGER NOT NULL,order_product_id INTEGER NOT NULL,order_product_qty INTEGER NOT NULL,order_product_mrp INTEGER NOT NULL,order_product_ptr INTEGER NOT NULL,order_product_pts INTEGER NOT NULL,order_product_status INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE dealer (dealer_id TEXT NOT NULL,dealer_name TEXT NOT NULL,dealer_parent_id TEXT NOT NULL,dealer_type TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications_table (notification_id INTEGER PRIMARY KEY,notification_time INTEGER NOT NULL,notification_type INTEGER NOT NULL,notification_image TEXT, notification_title TEXT, notification_message TEXT, notification_status INTEGER NOT NULL)");
        // Seeds through insertSyncVersion, which checks before inserting, on the same handle the
        // tables were just created on.
        insertSyncVersion(db, "1");
    }

    /**
     * The framework calls this when an existing file carries a version below 5. Files from those
     * older versions only gain notifications_table; IF NOT EXISTS makes the statement do nothing
     * when the table is already there.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS notifications_table (notification_id INTEGER PRIMARY KEY,notification_time INTEGER NOT NULL,notification_type INTEGER NOT NULL,notification_image TEXT, notification_title TEXT, notification_message TEXT, notification_status INTEGER NOT NULL)");
        }
        if (oldVersion == 5) {
            db.execSQL("location");
            db.execSQL("app_version");
            db.execSQL("state");
            db.execSQL("headquarter");
            db.execSQL("district");
            db.execSQL("town");
            db.execSQL("bits");
            db.execSQL("shop");
            db.execSQL("product");
            db.execSQL("orders");
            db.execSQL("product_orders");
            db.execSQL("product_type");
            db.execSQL("product_brand");
            db.execSQL("dealer");
            db.execSQL("shop_category");
            db.execSQL("expense_type");
            db.execSQL("add_expense");
            db.execSQL("order_reason");
            db.execSQL("notifications_table");
        }
    }

    /**
     * Sets status 1 (read) on the notification with this id, which takes it out of
     * getUnreadNotificationCount. Returns true unless an exception occurs, even for an unknown id.
     */
    public Boolean markNotificationRead(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("notification_status", 1);
            db.update("notifications_table", cv, "notification_id = ?", new String[]{String.valueOf(id)});
            return true;
        } catch (SQLiteException se) {
            se.printStackTrace();
            return false;
        }
    }

    /**
     * Orders notifications newest first and, among equal times, unread (0) before read (1).
     * Columns are read by position in the order onCreate declares them.
     */
    public List<NotificationItem> getNotifications() {
        List<NotificationItem> notificationList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase()
                .rawQuery("SELECT * FROM notifications_table ORDER BY notification_time DESC, notification_status ASC",
                        null);
        if (cursor.moveToFirst()) {
            do {
                NotificationItem notificationItem = new NotificationItem();
                notificationItem.setId(cursor.getString(0));
                notificationItem.setTime(cursor.getString(1));
                notificationItem.setType(cursor.getString(2));
                notificationItem.setImage(cursor.getString(3));
                notificationItem.setTitle(cursor.getString(4));
                notificationItem.setMessage(cursor.getString(5));
                notificationItem.setStatus(cursor.getString(6));
                notificationList.add(notificationItem);
            } while (cursor.moveToNext());
        }
        return notificationList;
    }

    /**
     * Returns every order reason as id and name maps, in scan order.
     */
    public ArrayList<HashMap<String, String>> getOrderReasons() {
        ArrayList<HashMap<String, String>> reasonList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM order_reason", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> reason = new HashMap<>();
                reason.put("reason_id", cursor.getString(0));
                reason.put("reason_name", cursor.getString(1));
                reasonList.add(reason);
            } while (cursor.moveToNext());
        }
        return reasonList;
    }

    /**
     * Returns true only when a row was actually deleted, since delete reports the number of rows
     * it removed.
     */
    public boolean deleteNotification(String id) {
        return this.getWritableDatabase().delete("notifications_table", "notification_id=?", new String[]{String.valueOf(id)}) > 0;
    }

    // Productive (type 1) and zero (type 0) calls of the current day
    public CallStats getTodayCallStats() {
        // date(datetime(order_time / 1000, 'unixepoch')) turns milliseconds into a UTC calendar
        // date, and date('now') is UTC as well. So "today" runs from one UTC midnight to the next,
        // not from local midnight. Integer division by 1000 drops the milliseconds.
        CallStats callStats = new CallStats();
        Double zero = 0.0;
        Double productiveCalls = zero;
        try {
            Cursor cursor = this.getReadableDatabase()
                    .rawQuery("SELECT * FROM orders WHERE order_type = 1 AND date(datetime(order_time / 1000 , 'unixepoch')) = date('now')",
                            null);
            cursor.moveToFirst();
            // The row count becomes a Double by passing through a string.
            productiveCalls = Double.parseDouble("" + cursor.getCount());
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        Double zeroCalls = zero;
        try {
            Cursor cursor = this.getReadableDatabase()
                    .rawQuery("SELECT * FROM orders WHERE order_type = 0 AND date(datetime(order_time / 1000 , 'unixepoch')) = date('now')",
                            null);
            cursor.moveToFirst();
            zeroCalls = Double.parseDouble("" + cursor.getCount());
            cursor.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        Log.d("DBHelper", "PRODUCTIVE : " + productiveCalls);
        Log.d("DBHelper", "Zero Call : " + zeroCalls);
        try {
            callStats.setProductiveCalls(productiveCalls);
            // Example: 3 productive and 1 zero call give a total of 4.0, a ratio of 0.75 and a
            // percentage of 75.0.
            callStats.setTotalCalls(Double.valueOf(productiveCalls.doubleValue() + zeroCalls.doubleValue()));
            // With no calls at all, 0.0/0.0 yields NaN. Floating-point division does not throw, so
            // the catch below does not run for that case, and ratio and percentage are stored as
            // NaN.
            Double ratio = productiveCalls / (productiveCalls + zeroCalls);
            callStats.setRatio(ratio);
            Log.d("DBHelper", "Ratio : " + ratio);
            Double percentage = Double.valueOf(productiveCalls.doubleValue() / (productiveCalls.doubleValue() + zeroCalls.doubleValue())) * 100.0;
            callStats.setPercentage(percentage);
            Log.d("DBHelper", "Percentage : " + percentage);
        } catch (Exception e) {
            // Reached only when a CallStats setter throws; all four values are then reset to 0.0.
            e.printStackTrace();
            callStats.setProductiveCalls(zero);
            callStats.setTotalCalls(zero);
            callStats.setRatio(zero);
            callStats.setPercentage(zero);
        }
        return callStats;
    }

    /**
     * Returns every product type as id and name maps, in scan order.
     */
    public ArrayList<HashMap<String, String>> getProductTypes() {
        ArrayList<HashMap<String, String>> typeList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM product_type", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> type = new HashMap<>();
                type.put("type_id", cursor.getString(0));
                type.put("type_name", cursor.getString(1));
                typeList.add(type);
            } while (cursor.moveToNext());
        }
        return typeList;
    }
}
