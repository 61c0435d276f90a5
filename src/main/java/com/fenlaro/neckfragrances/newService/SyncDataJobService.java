package com.fenlaro.neckfragrances.newService;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;
import com.fenlaro.neckfragrances.appUtils.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pending local rows for expenses, bits, shops, orders and locations. Rows are only marked
 * or deleted after the server answers with error false.
 */
public class SyncDataJobService extends JobService {

    SQLiteDatabase database;
    public  Context context;
    private AppDatabaseHelper dbHelper;
    private JSONObject pendingJson;

    /**
     * The AsyncTask of the current run. An AsyncTask can execute only once, so each onStartJob()
     * makes a new one.
     */
    private SyncTask syncTask;

    @Override
    public boolean onStartJob(JobParameters job) {
        context = this;
        Log.d("Scheduling", "Service Called...");

        dbHelper= new AppDatabaseHelper(this);
        database = dbHelper.getWritableDatabase();

        //do sync tasks here
        try {
            // Runs the syncs off the main thread, so onStartJob() returns at once with true.
            syncTask = new SyncTask();
            syncTask.execute( job);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;  //started the work
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Cancelling makes AsyncTask skip onPostExecute, so jobFinished(job, false) is not called for a
        // stopped job.
        if (syncTask != null && !syncTask.isCancelled()) {
            syncTask.cancel(true);
        }

        return false;
    }

    private class SyncTask extends AsyncTask<JobParameters, Void, JobParameters[]> {

        @Override
        protected JobParameters[] doInBackground(JobParameters[] jobs) {

            // Each sync only issues its request. Responses arrive through callbacks that are not
            // awaited here, so this returns before any upload completes.
            runSyncs(jobs);
            return jobs;
        }

        protected JobParameters[] runSyncs(JobParameters... jobs ) {
            syncExpenses();
            syncBits();
            syncShops();
            syncOrders();
            syncLocations();
            return jobs;
        }

        /**
         * Always false, so onPostExecute calls jobFinished(job, false) for every job passed to execute.
         */
        private boolean isDone(JobParameters jobParameters) {
            return false;
        }

        @Override
        protected void onPostExecute(JobParameters[] jobParameters) {
            for (JobParameters jobParameter: jobParameters) {
                if (!isDone(jobParameter)) {
                    SyncDataJobService.this.jobFinished(jobParameter, false);
                }
            }
        }
    }

    private void syncExpenses() {
        // The pendingJson field is shared with syncOrders, and each call overwrites it.
        pendingJson = dbHelper.unsyncedExpenseJson(context);
        String pendingBillImage = dbHelper.getUnsyncedExpenseImage(context);
        // Null means nothing is pending, and this is the only point where the recursion below
        // stops.
        if (pendingJson != null) {
            ApiRequests.uploadFile(this, "Add_expense", pendingBillImage, pendingJson, new ApiRequests.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    try {
                        // If the response has no "error" key, getBoolean throws JSONException and
                        // no rows are touched.
                        if (!jsonResponse.getBoolean("error")){
                            // Recursion ends only when unsyncedExpenseJson returns null. Each
                            // success must therefore delete the rows that were sent, or the same
                            // batch is sent again.
                            JSONArray expenseCodes = jsonResponse.getJSONArray("expense_code");
                            // hand each synced expense code back to the database helper
                            for (int i = 0; i < expenseCodes.length(); i++){
                                String expenseCode = expenseCodes.get(i).toString();
                                dbHelper.deleteExpense(context, expenseCode);
                            }
                            //if no error recheck if any other index exists
                            syncExpenses();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    /**
     * Sends one batch per run. Unlike shops and orders, it does not call itself again after a
     * success.
     */
    private void syncBits() {
        JSONObject beatJson = dbHelper.unsyncedBeatsJson(context);
        if (beatJson != null){
            ApiRequests.postRequest(this, 0, AppHelper.buildApiUrl("add_bit"), beatJson, new ApiRequests.ResponseListener(){
                @Override
                public void onResponse(JSONObject jsonResponse) {

                    try {
                        //check if server response error is false i.e data uploaded correctly
                        if (!jsonResponse.getBoolean("error")){
                            // get array of keys set to be updated
                            JSONArray uIDArrays = jsonResponse.getJSONArray("bit_code");
                            // loop through array of ids and marks their status as '1'
                            for (int i = 0; i < uIDArrays.length(); i++){
                                String uniID = uIDArrays.get(i).toString();
                                // This local helper hides the field. Each id opens its own
                                // database and closes it after the update.
                                AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);

                                try {
                                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("bit_up_status","1");

                                    // The id is bound as a selection argument rather than
                                    // concatenated into the SQL.
                                    database.update("bits", values ,"bit_up_id = ?", new String[]{uniID});
                                    database.close();
                                }
                                catch (NumberFormatException e){
                                    e.printStackTrace();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void syncShops() {
        JSONObject shopJson = dbHelper.unsyncedShopJson(context);
        // As with expenses, a success triggers another pass, which ends only when unsyncedShopJson
        // returns null.
        if (shopJson != null){
            ApiRequests.postRequest(this, 0, AppHelper.buildApiUrl("add_shop_details"), shopJson, new ApiRequests.ResponseListener(){
                            @Override
                            public void onResponse(JSONObject jsonResponse) {

                                try {
                                    //check if server response error is false i.e data uploaded correctly
                                    if (!jsonResponse.getBoolean("error")){
                                        // get array of keys set to be updated
                                        JSONArray uIDArrays = jsonResponse.getJSONArray("shop_code");
                                        // loop through array of ids and marks their status as '1'
                                        for (int i = 0; i < uIDArrays.length(); i++){
                                            String uniID = uIDArrays.get(i).toString();
                                            AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);

                                            try {
                                                SQLiteDatabase database = dbHelper.getWritableDatabase();
                                                ContentValues values = new ContentValues();
                                                values.put("shop_sync_status","1");

                                                database.update("shop", values ,"shop_id = ?", new String[]{uniID});
                                                database.close();
                                            }
                                            catch (NumberFormatException e){
                                                e.printStackTrace();
                                            }

                                        }
                                        //if no error recheck if any other index exists
                                        syncShops();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
    }

    private void syncOrders() {
        // Sends one order per request, and the recursion after a success picks up the next one.
        pendingJson = dbHelper.nextUnsyncedOrderJson(context);
        if (pendingJson != null){
            ApiRequests.postRequest(this, 0, AppHelper.buildApiUrl("add_order"), pendingJson, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    try {
                        //check if server response error is false i.e data uploaded correctly
                        if (!jsonResponse.getBoolean("error")){
                            // get array of keys set to be updated
                            JSONArray uIDArrays = jsonResponse.getJSONArray("success_call_id");
                            // loop through array of ids and marks their status as '1'
                            for (int i = 0; i < uIDArrays.length(); i++){
                                String uniID = uIDArrays.get(i).toString();
                                AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);

                                try {
                                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("order_status","1");

                                    // Ids in success_call_id mark rows in orders by order_id.
                                    database.update("orders", values ,"order_id = ?", new String[]{uniID});
                                    database.close();
                                }
                                catch (NumberFormatException e){
                                    e.printStackTrace();
                                }

                            }


                            // get array of keys set to be updated
                            JSONArray orderIDs = jsonResponse.getJSONArray("success_order_id");
                            // loop through array of ids and marks their status as '1'
                            for (int i = 0; i < orderIDs.length(); i++) {
                                String uniID = orderIDs.get(i).toString();

                                try {
                                    SQLiteDatabase database = new AppDatabaseHelper(context).getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("order_product_status", "1");

                                    // Ids in success_order_id mark rows in product_orders by
                                    // order_random_id.
                                    database.update("product_orders", values, "order_random_id = ?", new String[]{uniID});
                                    database.close();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                            }
                            //get the next pending order and sync it
                            syncOrders();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void syncLocations() {

        JSONObject locationJson = dbHelper.unsyncedLocationsJson(context);
        if (locationJson != null){
            ApiRequests.postRequest(this, 0, AppHelper.buildApiUrl("add_location"), locationJson, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    try {
                        //check if server response error is false i.e data uploaded correctly
                        if (!jsonResponse.getBoolean("error")){
                            // Delete the locations that were sent if sync was ok
                            dbHelper.deleteSentLocations(database, locationJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }




}
