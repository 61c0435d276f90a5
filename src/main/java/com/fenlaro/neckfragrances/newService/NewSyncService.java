/*
 * Runs a two-phase sync as a foreground Android service. It uploads pending local records to the
 * server one at a time, then downloads reference and order data into the local SQLite database in
 * a fixed sequence of steps. onStartCommand picks the records to upload from the sync screen's
 * static syncAction, stores their count in totalItems, and hands the array to a SyncTask on a
 * background thread. After the uploads, each download response callback starts the next step
 * through runCurrentStep and the shared currentStep counter. Progress goes through showProgress to
 * a local broadcast and the notification, and onPostExecute deletes uploaded locations, stops the
 * service and reopens the login screen.
 */
package com.fenlaro.neckfragrances.newService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import com.fenlaro.neckfragrances.R;
import com.fenlaro.neckfragrances.app.LoginActivity;
import com.fenlaro.neckfragrances.app.NewSyncViewActivity;
import com.fenlaro.neckfragrances.appUtils.AppDatabaseHelper;
import com.fenlaro.neckfragrances.appUtils.AppHelper;
import com.fenlaro.neckfragrances.appUtils.ApiRequests;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSyncService extends Service {

    /**
     * Created anew on every start command. The download callbacks call its insert and update
     * methods, passing the database field below.
     */
    public AppDatabaseHelper dbHelper;
    Context context;
    /**
     * Number of records chosen for upload on the latest start. showProgress uses it as the upload
     * denominator, and a download-phase message passes it as its position.
     */
    public Integer totalItems = 0;
    /**
     * Handle opened in onStartCommand. Every download step passes it to the helper's insert and
     * update methods, and onPostExecute runs its DELETE through it.
     */
    private SQLiteDatabase database;
    /**
     * Index of the next download step for runCurrentStep. doInBackground resets it to 0 at the
     * start of each run, and showProgress uses it to work out the download percentage.
     */
    public int currentStep = 0;
    private String logTag = "NewSyncService";
    /**
     * Id of the progress notification that showProgress and onPostExecute keep replacing.
     * startForeground is given a different id, 7711.
     */
    Integer notificationId = 100;
    private Notification notification;
    /**
     * Built only on the first start and then reused by showProgress and onPostExecute. They change
     * its title, text and progress, then build and post it again.
     */
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Registers the notification channel on Android 8.0 and later and returns its id. On older
     * versions it only returns the id, because channels don't exist there. Registering an id that
     * already exists creates no second channel; the system keeps the one channel and takes the new
     * name and description.
     */
    private synchronized String ensureChannel() {
        String channelId = "vinionline_1";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            // An app can't change a channel's importance after the channel exists, so a later call
            // with another level would leave an existing channel at default importance.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(description);

            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }




    /**
     * Binding throws, so the service can only be used through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Each start builds a fresh database helper, chooses the records to upload from the sync
     * screen's action, and starts a new SyncTask. Only after that does it put the service in the
     * foreground. Every task reads and writes the same service fields, such as currentStep,
     * totalItems and the notification builder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the context from the first start. The service itself is the context passed to the
        // database helper, toasts, broadcasts and API requests.
        if (this.context == null) {
            this.context = this;
        }

        dbHelper = new AppDatabaseHelper(context);
        if (dbHelper != null) {
            // The handle stays in the database field for the whole run, including the inserts done
            // in the download callbacks.
            database = dbHelper.getReadableDatabase();


            // Stays empty when syncAction matches none of the branches below. The upload loop is
            // then skipped and the task goes straight to the downloads.
            JSONArray orders = new JSONArray();
            // The action comes from a static field on the sync screen, not from the intent, so it
            // has to be set before the service is started. Example: "today" shows its toast and
            // passes the same word to getOrdersByPeriodJson as the period name.
            if (NewSyncViewActivity.syncAction.equals("sync_all")) {
                //Toast
                Toast.makeText(context, "Sync All Started", Toast.LENGTH_SHORT).show();

                // sync_all uploads what pendingSyncJson returns, and logout uses unsyncedDataJson.
                // Each of the period actions below goes through getOrdersByPeriodJson with its own
                // action word.
                orders = dbHelper.pendingSyncJson(context);
            } else if (NewSyncViewActivity.syncAction.equals("logout")) {
                //Toast
                Toast.makeText(context, "Syncing and Logout", Toast.LENGTH_SHORT).show();

                orders = dbHelper.unsyncedDataJson(context);
            } else if (NewSyncViewActivity.syncAction.equals("today")) {
                //Toast
                Toast.makeText(context, "Sync All Started (Today)", Toast.LENGTH_SHORT).show();

                orders = dbHelper.getOrdersByPeriodJson(context, "today");
            } else if (NewSyncViewActivity.syncAction.equals("yesterday")) {
                //Toast
                Toast.makeText(context, "Sync All Started (Yesterday)", Toast.LENGTH_SHORT).show();

                orders = dbHelper.getOrdersByPeriodJson(context, "yesterday");
            } else if (NewSyncViewActivity.syncAction.equals("sevenday")) {
                //Toast
                Toast.makeText(context, "Sync All Started (Last 7 Days)", Toast.LENGTH_SHORT).show();

                orders = dbHelper.getOrdersByPeriodJson(context, "sevenday");
            } else if (NewSyncViewActivity.syncAction.equals("fifteenday")) {
                //Toast
                Toast.makeText(context, "Sync All Started (Last 15 Days)", Toast.LENGTH_SHORT).show();

                orders = dbHelper.getOrdersByPeriodJson(context, "fifteenday");
            } else if (NewSyncViewActivity.syncAction.equals("month")) {
                //Toast
                Toast.makeText(context, "Sync All Started (Last Month)", Toast.LENGTH_SHORT).show();

                orders = dbHelper.getOrdersByPeriodJson(context, "month");
            }

            // Fixed before the task starts. showProgress divides by this value and compares
            // positions against it. Example: three records give totalItems 3, so upload positions
            // 0, 1 and 2 appear as 1/3, 2/3 and 3/3.
            totalItems = orders.length();
            SyncTask syncTask = new SyncTask();
            // On the first start the task is launched before the notification builder below
            // exists. showProgress catches any failure in its notification update, so its
            // broadcast is still sent.
            syncTask.execute(orders);

        } else {
            Toast.makeText(context, "Internal Issue", Toast.LENGTH_SHORT).show();
        }

        try {
            // The manager and builder are set up only on the first start. Later starts reuse them,
            // so title and text keep whatever the last progress update set.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Android 8.0 and later needs a channel id in the builder. Older versions use the
                // constructor without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new Notification.Builder(getApplicationContext(), ensureChannel());
                } else {
                    notificationBuilder = new Notification.Builder(getApplicationContext());
                }
                // Ongoing keeps the notification in place while syncing. The bar starts at 0 of
                // 100, and showProgress moves it.
                notificationBuilder
                        .setOngoing(true)
                        .setContentTitle("Sync Data")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText("Preparing...")
                        .setTicker("Syncing")
                        .setAutoCancel(true)
                        .setProgress(100, 0, false);
                notification = notificationBuilder.build();
                // Posted under notificationId, so every later notify call with that id replaces
                // this notification instead of adding another.
                notificationManager.notify(this.notificationId, notification);
            }

            // Runs on every start and promotes the service to the foreground under id 7711. Any
            // exception in this block is printed and the start still returns normally.
            startForeground(7711, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it has been killed. The
        // intent may then be null, and this method never reads it.
        return START_STICKY;
    }

    /**
     * Runs the upload loop and then the download chain off the main thread. Its input is the
     * single JSONArray from onStartCommand, and its String result only tells onPostExecute the
     * work has ended.
     */
    public class SyncTask extends AsyncTask<JSONArray, Object, String> {
        /**
         * Each task creates its own semaphore, so each run waits for the permit released by its
         * own final download step.
         */
        private final Semaphore finished = new Semaphore(0);
        JSONArray records;

        @Override
        protected String doInBackground(JSONArray... jsonArray) {
            records = jsonArray[0];
            // Reset here so that the download chain of this run starts at step 0. runCurrentStep
            // advances it.
            currentStep = 0;

            // Passing totalItems as the position marks this as a download-style message. The
            // broadcast then shows the text itself rather than an upload count.
            showProgress(context, "Uploading Data : Checking", totalItems);

            if (records.length() > 0) {
                // Both variables come from buildApiUrl with the same endpoint name. url2 is the
                // one passed to every upload.
                String url = AppHelper.buildApiUrl("upload_all_data");
                String url2 = AppHelper.buildApiUrl("upload_all_data");
                try {
                    //Try using main url
                    InetSocketAddress sockaddr = new InetSocketAddress(AppHelper.host, 80);
                    Socket socket = new Socket();
                    int timeoutMs = 2000;
                    socket.connect(sockaddr, timeoutMs);
                    socket.close();
                    url2 = url;

                } catch (IOException e) {
                    // A failed check is tried once more, but the result is only printed. The
                    // uploads below run either way.
                    try {
                        //Retry the connection check
                        InetSocketAddress sockaddr = new InetSocketAddress(AppHelper.host, 80);
                        Socket socket = new Socket();
                        int timeoutMs = 2000;
                        socket.connect(sockaddr, timeoutMs);
                        socket.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }

                    e.printStackTrace();
                }

                // Records are posted one at a time in array order on this background thread. Each
                // waits for its HTTP response before the next one starts.
                for (int i = 0; i < records.length(); i++) {
                    try {

                        JSONObject jsonObject = records.getJSONObject(i);
                        // The employee id is written into every record before sending, and it
                        // replaces any Empid the record already holds.
                        jsonObject.put("Empid", AppHelper.getId(context));


                        // A failure inside uploadRecord is reported through showProgress and
                        // returns null, so one bad record doesn't stop the loop. A JSONException
                        // at this level skips only this record.
                        uploadRecord(jsonObject, i, url2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // With nothing to upload, the message still takes the download-style form, so the
                // screen shows it as plain text.
                showProgress(context, "Uploading Data : No Data to Upload", totalItems);
            }
            // Starts step 0 only. Each later step is started by the previous step's response
            // callback, not by this thread.
            runCurrentStep();

            // This blocks the background thread until downloadOrderDetails' callback releases the
            // zero-permit semaphore. If any step's callback never runs, the release never happens
            // and the task waits here. An interrupt ends the wait and still returns "completed".
            try {

                //Wait untill all steps are completed
                finished.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return "completed";
        }

        /**
         * Posts one record and marks the local rows the server reports as saved. The record
         * travels as a JSON string inside a form field named data. The result is the parsed first
         * line of an HTTP 200 response, or null for any other status or any exception.
         */
        JSONObject uploadRecord(JSONObject postRecord, Integer position, String url) {

            try {
                HttpURLConnection urlConnection;

                URL url2 = new URL(url);
                // Wraps the whole record, as text, under the single key data. Example:
                // {"action":"save_shop"} is sent as data=%7B%22action%22%3A%22save_shop%22%7D.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", postRecord.toString());
                Log.d(logTag, "params" + url + " / " + postRecord.toString());


                urlConnection = (HttpURLConnection) url2.openConnection();

                // Fifteen seconds apply to connecting and to each read. A timeout throws and ends
                // in the Err: Unknown Error message below.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // With setDoOutput the request carries a body, and with POST that body is the
                // form-encoded text written next.
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                }
                writer.write(encodeParams(jsonObject));
                writer.flush();
                writer.close();
                os.close();
                // getResponseCode waits for the server and reads the status line. Only 200 counts
                // as success.
                int responseCode = urlConnection.getResponseCode();
                String response = "";

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // No charset is given, so the platform default is used, which is UTF-8 on
                    // Android.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    // only the first line of the response is read
                    if ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    response = sb.toString();

                
                    // Parsing and row updates share one try block. A missing key or a wrong type
                    // ends the whole block, so no later ids are marked and no Saved message is
                    // sent for that record.
                    try {
                        JSONObject res = new JSONObject(response);

                        // The action field of the posted record, not of the response, chooses
                        // which table gets marked. If the record has no action, getString throws
                        // and control goes to the catch below.
                        if (postRecord.getString("action").equals("save_beats")) {

                            // Each id in bit_code is matched against bit_up_id, and that beat's
                            // bit_up_status is set to "1". Example: bit_code ["B7","B9"] gives two
                            // separate updates.
                            JSONArray bits = res.getJSONArray("bit_code");
                            for (int i = 0; i < bits.length(); i++) {
                                String obj = bits.get(i).toString();
                                try {
                                    // Each id opens its own writable database handle and closes it
                                    // after one update.
                                    SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("bit_up_status", "1");
                                    String clause = "bit_up_id = ?";

                                    db.update("bits", cv, clause, new String[]{obj});

                                    db.close();
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }
                            // The count in this text is zero-based. Example: the first of three
                            // records shows "(0/3) Beats Saved", while the progressInfo text from
                            // showProgress reads Uploading (1/3).
                            showProgress(context, "(" + position + "/" + totalItems + ") Beats Saved", position);

                        } else if (postRecord.getString("action").equals("save_shop")) {

                            // shop_code values are matched against shop_id, and shop_sync_status
                            // is set to "1" for each.
                            JSONArray shops = res.getJSONArray("shop_code");
                            for (int i = 0; i < shops.length(); i++) {
                                String obj = shops.get(i).toString();
                                try {
                                    SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("shop_sync_status", "1");
                                    String clause = "shop_id = ?";

                                    db.update("shop", cv, clause, new String[]{obj});

                                    db.close();
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            showProgress(context, "(" + position + "/" + totalItems + ") Shop Saved", position);

                        } else if (postRecord.getString("action").equals("save_order")) {

                            // An order upload marks two tables. Ids in success_call_id set
                            // order_status on orders, and ids in success_order_id set
                            // order_product_status on product_orders rows with that
                            // order_random_id. If success_call_id is missing, the throw skips both
                            // tables.
                            JSONArray success_call_id = res.getJSONArray("success_call_id");
                            for (int i = 0; i < success_call_id.length(); i++) {
                                String obj = success_call_id.get(i).toString();
                                try {
                                    SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("order_status", "1");
                                    String clause = "order_id = ?";

                                    db.update("orders", cv, clause, new String[]{obj});

                                    db.close();
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            // Runs only after every call id in the first list has been handled.
                            JSONArray success_order_id = res.getJSONArray("success_order_id");
                            for (int i = 0; i < success_order_id.length(); i++) {
                                String obj = success_order_id.get(i).toString();
                                try {
                                    SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("order_product_status", "1");
                                    String clause = "order_random_id = ?";

                                    db.update("product_orders", cv, clause, new String[]{obj});

                                    db.close();
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }


                            showProgress(context, "(" + position + "/" + totalItems + ") Order Saved", position);

                        } else if (postRecord.getString("action").equals("save_expenses")) {

                            // expense_code values mark add_expense rows through a column of the
                            // same name.
                            JSONArray expenseCodes = res.getJSONArray("expense_code");
                            for (int i = 0; i < expenseCodes.length(); i++) {
                                String obj = expenseCodes.get(i).toString();
                                try {
                                    SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("expense_sync_status", "1");
                                    String clause = "expense_code = ?";

                                    db.update("add_expense", cv, clause, new String[]{obj});

                                    db.close();
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            showProgress(context, "(" + position + "/" + totalItems + ") Expenses Saved", position);

                        } else {
                            // Any record whose action matches none of the branches above is
                            // reported as "Location Saved". A location the server took is marked
                            // "1", and onPostExecute clears the marked ones.
                            if (!res.getBoolean("error")) {
                                SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();

                                ContentValues cv = new ContentValues();
                                cv.put("loc_status", "1");
                                // The location row is found by loc_timestamp equal to the time
                                // field of the posted record.
                                db.update("location", cv, "loc_timestamp = ?", new String[]{postRecord.optString("time")});

                                db.close();
                            }
                            // Location Saved is reported whether or not the server flagged an
                            // error.
                            showProgress(context, "(" + position + "/" + totalItems + ") Location Saved", position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("params", "Response: " + response);
                    // The same response text is parsed again for the return value. If it isn't
                    // JSON, the constructor throws and the outer catch returns null.
                    return new JSONObject(response);

                } else {

                    // Any status other than 200, including other 2xx codes, counts as no response,
                    // and the body is not read.
                    Log.d("params", "Response: false : " + responseCode);
                    showProgress(context, "No Response from Server", position);
                    return null;
                }
            } catch (Exception e) {

                // Covers malformed URLs, connection failures, timeouts and JSON errors. The
                // record's local rows stay unmarked.
                Log.d("params", "Response: Exception: " + e.getMessage());
                showProgress(context, "Err: Unknown Error", position);
                return null;
            }
        }

        /**
         * Sends the request for currentStep and then increments it. The response callback later
         * calls this method again, and by then currentStep holds the next index. Example: step 0
         * sends get_target and sets currentStep to 1, so the target callback starts step 1,
         * states. The chain depends on each callback running after this increment.
         */
        private void runCurrentStep() {

            // Steps 0 to 15 run in a fixed order. Location levels go state, headquarters,
            // district, town, beat, and product data goes type, brand, product, matching the
            // parent ids each row carries. Any index outside 0 to 15 matches no case and sends
            // nothing, so no callback follows.
            switch (currentStep) {
                case 0:
                    //Target
                    showProgress(context, "Downloading Target...", totalItems);
                    downloadTarget();
                    break;
                case 1:
                    //States
                    showProgress(context, "Downloading States...", totalItems);
                    downloadStates();
                    break;
                case 2:
                    //HeadQuarter
                    showProgress(context, "Downloading HQ...", totalItems);
                    downloadHeadquarters();
                    break;
                case 3:
                    //District
                    showProgress(context, "Downloading Districts...", totalItems);
                    downloadDistricts();
                    break;
                case 4:
                    //Towns
                    showProgress(context, "Downloading Towns...", totalItems);
                    downloadTowns();
                    break;
                case 5:
                    //Beats
                    showProgress(context, "Downloading Beats...", totalItems);
                    downloadBeats();
                    break;
                case 6:
                    //Product_Type
                    showProgress(context, "Downloading Product Type...", totalItems);
                    downloadProductTypes();
                    break;
                case 7:
                    //Product_Brand
                    showProgress(context, "Downloading Products Brands...", totalItems);
                    downloadProductBrands();
                    break;
                case 8:
                    //Product
                    showProgress(context, "Downloading Products: SKU...", totalItems);
                    downloadProducts();
                    break;
                case 9:
                    //Dealer
                    showProgress(context, "Downloading Dealers...", totalItems);
                    downloadDealers();
                    break;
                case 10:
                    //Expense_Type
                    showProgress(context, "Downloading Expense Type...", totalItems);
                    downloadExpenseTypes();
                    break;
                case 11:
                    //Retailers_Category
                    showProgress(context, "Downloading Retailers Categories...", totalItems);
                    downloadShopCategories();
                    break;
                case 12:
                    //Retailers
                    showProgress(context, "Downloading Retailers...", totalItems);
                    downloadShops();
                    break;
                case 13:
                    //Reason
                    showProgress(context, "Downloading Reasons...", totalItems);
                    downloadReasons();
                    break;
                case 14:
                    //Orders
                    showProgress(context, "Downloading Orders...", totalItems);
                    downloadOrders();
                    break;
                case 15:
                    //Orders Details
                    showProgress(context, "Downloading Orders Details...", totalItems);
                    downloadOrderDetails();
                    break;
            }


            // Incremented on every call, after the request has been handed off. After step 15 it
            // stays at 16, and the final progress messages use that value.
            currentStep++;
        }

        /**
         * Fetches the sales target and the amount sold for this employee and stores them as one
         * string. Example: target "5000" and sell "1200" are stored as "5000-1200". The raw values
         * are saved before the substitutions below, so an unset target is stored as "null-1200".
         */
        private void downloadTarget() {
            JSONObject params = new JSONObject();
            try {
                // Every download step sends only the employee id. If putting it fails, the request
                // still goes out with an empty body object.
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_target");

            // ApiRequests hands the reply to this listener, and the chain continues only from
            // there.
            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error

                            showProgress(context, "Downloading Target -> Failed", totalItems);

                        } else {
                            //Store the target


                            String sell = response.getString("sell");
                            String target = response.getString("target");
                            Log.d("FoundID", "Sell: " + sell + " Target: " + target);

                            AppHelper.setSalesTarget(context, target + "-" + sell);
                            String tar;
                            // getString returns the text "null" for a JSON null. So an unset
                            // target shows as Not Set, and an unset sale amount shows as 0.
                            if (target.equals("null")) {
                                tar = "Not Set";
                            } else {
                                tar = target;
                            }

                            String sold;
                            if (sell.equals("null")) {
                                sold = "0";
                            } else {
                                sold = sell;
                            }

                            // Both messages pass totalItems as the position, so each appears as
                            // its own download text rather than as an upload count.
                            showProgress(context, "Target Set Rs. : " + tar, totalItems);
                            showProgress(context, "Target Completed Rs. : " + sold, totalItems);

                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Target -> Failed", totalItems);
                        e.printStackTrace();
                    }


                    // Reached on success, on a server error and on a parse failure alike, so a
                    // failed step doesn't stop the chain.
                    runCurrentStep();
                }
            });

        }

        /**
         * Inserts each beat with status 1 under its town id. Unlike most steps there is no update
         * call, so an existing beat changes only as far as insertBeat itself changes it.
         */
        private void downloadBeats() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_bits");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Loacation: Beats -> failed", totalItems);

                        } else {
                            // setSuccess takes each insert's result in turn instead of only
                            // turning false. The final message therefore reflects the last beat
                            // that parsed. Example: a failed first insert followed by a good
                            // second one still ends as Done.
                            Boolean setSuccess = true;
                            //Insert Locations
                            JSONArray beats = response.getJSONArray("bits");

                            for (int i = 0; i < beats.length(); i++) {

                                JSONObject obj = beats.getJSONObject(i);
                                String beatCode = obj.getString("bit_code");
                                String townId = obj.getString("town_id");

                                String beatName = obj.getString("bit_name");

                                try {

                                    setSuccess = dbHelper.insertBeat(database, beatCode, beatName,
                                            1, Integer.parseInt(townId));
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Loacation: Beats -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Loacation: Beats -> Done with error", totalItems);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showProgress(context, "Downloading Loacation: Beats -> failed", totalItems);
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Inserts and then updates each brand, so a brand already stored locally gets the server's
         * name and type id. Any failed insert turns setSuccess false, and it never returns to
         * true.
         */
        private void downloadProductBrands() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_product_brand");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Products: Brands -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            JSONArray brands = response.getJSONArray("brand");

                            for (int i = 0; i < brands.length(); i++) {

                                JSONObject obj = brands.getJSONObject(i);
                                String brandId = obj.getString("brand_id");
                                String brandName = obj.getString("brand_name");
                                String productTypeId = obj.getString("product_type_id");
                                try {

                                    if (!dbHelper.insertProductBrand(database, Integer.parseInt(brandId), brandName,
                                            Integer.parseInt(productTypeId))) {
                                        setSuccess = false;
                                    }
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                                // The update runs in its own try block after the insert, whether
                                // the insert returned true or false. Both parse the same strings,
                                // so a bad id skips both.
                                try {

                                    dbHelper.updateProductBrand(database, Integer.parseInt(brandId), brandName,
                                            Integer.parseInt(productTypeId));
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            if (setSuccess) {
                                showProgress(context, "Downloading Products: Brands -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Products: Brands -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Products: Brands -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Stores dealers by dealer code and then refreshes only each one's name. Parent id and
         * type go to the insert alone.
         */
        private void downloadDealers() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_dealer");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Dealers -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            JSONArray dealers = response.getJSONArray("dealer");
                            // Logs the whole dealer array through Gson before anything is stored.
                            Log.d("sam NewSyncService---", new Gson().toJson(dealers));

                            for (int i = 0; i < dealers.length(); i++) {

                                JSONObject obj = dealers.getJSONObject(i);
                                String dealerCode = obj.getString("dealer_code");
                                String dealerName = obj.getString("dealer_name");
                                String dealerParentId = obj.getString("dealer_parent_id");
                                String dealerType = obj.getString("dealer_type");
                                try {

                                    if (!dbHelper.insertDealer(database, dealerCode, dealerName,
                                            dealerParentId, dealerType)) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateDealerName(database, dealerCode, dealerName);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Dealers -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Dealers -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Dealers -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Stores each district under its headquarters id. Insert then update brings existing rows
         * in line with the server's names and parents.
         */
        private void downloadDistricts() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_district");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Loacation: Districts -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            //Insert Locations
                            JSONArray districts = response.getJSONArray("district");

                            for (int i = 0; i < districts.length(); i++) {

                                JSONObject obj = districts.getJSONObject(i);
                                String districtId = obj.getString("district_id");
                                String districtName = obj.getString("district_name");
                                String hqId = obj.getString("hq_id");
                                // If the insert returns false the update still runs. Only a parse
                                // failure skips it.
                                try {

                                    if (!dbHelper.insertDistrict(database, Integer.parseInt(districtId),
                                            districtName,
                                            Integer.parseInt(hqId))) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateDistrict(database, Integer.parseInt(districtId),
                                            districtName, Integer.parseInt(hqId));
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Loacation: Districts -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Loacation: Districts -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Loacation: Districts -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Uses the same insert-then-update pattern for expense types, read from the expense_data
         * array. Here the per-item catch takes any exception, not only parse errors.
         */
        private void downloadExpenseTypes() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_expense_type");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Expense Type -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            JSONArray expense = response.getJSONArray("expense_data");

                            for (int i = 0; i < expense.length(); i++) {

                                JSONObject obj = expense.getJSONObject(i);
                                String expense_type_id = obj.getString("expense_type_id");
                                String expense_type_name = obj.getString("expense_type_name");
                                try {

                                    if (!dbHelper.insertExpenseType(database, Integer.parseInt(expense_type_id), expense_type_name)) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateExpenseType(database, Integer.parseInt(expense_type_id), expense_type_name);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Expense Type -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Expense Type -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Expense Type -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Headquarters come after states in the chain and carry a state id. Each is inserted and
         * then updated.
         */
        private void downloadHeadquarters() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_headquarter");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Loacation: HQ -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            //Insert Locations
                            JSONArray headquarters = response.getJSONArray("headquarter");

                            for (int i = 0; i < headquarters.length(); i++) {

                                JSONObject obj = headquarters.getJSONObject(i);
                                String hqId = obj.getString("hq_id");
                                String hqName = obj.getString("hq_name");
                                String stateId = obj.getString("state_id");
                                try {

                                    if (!dbHelper.insertHeadquarter(database, Integer.parseInt(hqId),
                                            hqName,
                                            Integer.parseInt(stateId))) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateHeadquarter(database, Integer.parseInt(hqId), hqName,
                                            Integer.parseInt(stateId));
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Loacation: HQ -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Loacation: HQ -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Loacation: HQ -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Stores the server's orders with status argument "1", the same value the upload path
         * writes to order_status for accepted orders. There is no update call, so repeated
         * downloads depend on how insertOrder treats an existing call code.
         */
        private void downloadOrders() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_order");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Orders : Orders -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            JSONArray orders = response.getJSONArray("order");
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = orders.getJSONObject(i);

                                String callCode = order.getString("call_code");
                                String selfiePic = order.getString("selfie_pic");
                                String shopId = order.getString("shop_id");
                                String latitude = order.getString("latitude");
                                String longitude = order.getString("longitude");
                                String accuracy = order.getString("accuracy");
                                String dealerCode = order.getString("dealer_code");
                                String totalQty = order.getString("total_quantity");
                                String grandTotal = order.getString("grand_total");
                                String reason = order.getString("reason");
                                String orderType = order.getString("product_order_type");
                                String callDate = order.getString("call_time");

                                try {
                                    // getString yields the text "null" for a JSON null, and that
                                    // text is what this check catches.
                                    if (callCode.equals("null") || callCode.equals(null)) {
                                        // orders without a call code are skipped
                                    } else {
                                        // Longitude is passed before latitude here. Accuracy is
                                        // parsed as a float and the grand total as a double, so a
                                        // non-numeric value in any of them skips the order.
                                        if (!dbHelper.insertOrder(database, callCode, selfiePic, shopId,
                                                Double.parseDouble(longitude), Double.parseDouble(latitude), Float.parseFloat(accuracy),
                                                "1", orderType, dealerCode, totalQty, Double.parseDouble(grandTotal),
                                                reason, callDate)) {
                                            setSuccess = false;
                                        }
                                    }


                                } catch (NumberFormatException exception) {
                                    // A parse failure skips the order without changing setSuccess.
                                    exception.printStackTrace();
                                }

                            }

                            if (setSuccess) {
                                showProgress(context, "Downloading Orders : Orders -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Orders : Orders -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Orders : Orders -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Reasons are read from the capitalized Reason key. Insert and update sit in separate try
         * blocks, so the update runs even when the insert reports false.
         */
        private void downloadReasons() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_reason");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Order : Reasons -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            JSONArray reasons = response.getJSONArray("Reason");

                            for (int i = 0; i < reasons.length(); i++) {

                                JSONObject obj = reasons.getJSONObject(i);
                                String reasonCode = obj.getString("reason_id");

                                String reason = obj.getString("reason");
                                try {

                                    if (!dbHelper.insertOrderReason(database, Integer.parseInt(reasonCode), reason)) {
                                        setSuccess = false;
                                    }

                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                                try {

                                    dbHelper.updateOrderReason(database, Integer.parseInt(reasonCode), reason);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Order : Reasons -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Order : Reasons -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Order : Reasons -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Products are inserted and then updated in separate try blocks. Only the id is parsed as
         * a number; mrp, ptr, pts and brand id are passed as text.
         */
        private void downloadProducts() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_product");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Products: SKU -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            JSONArray products = response.getJSONArray("Product");

                            for (int i = 0; i < products.length(); i++) {

                                JSONObject obj = products.getJSONObject(i);
                                String id = obj.getString("product_id");

                                String productName = obj.getString("product_name");
                                String image = obj.getString("product_image");
                                String mrp = obj.getString("product_mrp");
                                String ptr = obj.getString("product_ptr");
                                String pts = obj.getString("product_pts");
                                String productBrand = obj.getString("brand_id");
                                try {

                                    if (!dbHelper.insertProduct(database, Integer.parseInt(id), productName,
                                            image, mrp, ptr, pts, productBrand)) {
                                        setSuccess = false;
                                    }

                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                                try {

                                    dbHelper.updateProduct(database, Integer.parseInt(id), productName, image,
                                            mrp, ptr, pts, productBrand);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Products: SKU -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Products: SKU -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Products: SKU -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Final step: stores order line items against their call and order codes with status "1".
         * It releases the semaphore instead of starting another step. Unlike the other steps, a
         * parse failure here also marks the step as done with error.
         */
        private void downloadOrderDetails() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_order_details");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Orders : Orders Details -> Failed", totalItems);
                        } else {
                            Boolean setSuccess = true;
                            //Orders
                            JSONArray orders = response.getJSONArray("order");
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = orders.getJSONObject(i);

                                String callCode = order.getString("call_code");
                                String orderRandomId = order.getString("order_code");
                                String shopSKU = order.getString("product_id");
                                String qty = order.getString("quantity");
                                String mrp = order.getString("mrp");
                                // The ptr argument is filled from total_ptr_with_taxes, not from a
                                // plain ptr field.
                                String ptr = order.getString("total_ptr_with_taxes");
                                String pts = order.getString("pts");

                                try {
                                    if (!dbHelper.insertProductOrder(database, callCode, orderRandomId,
                                            shopSKU, qty, mrp, ptr, pts, "1")) {
                                        setSuccess = false;
                                    }
                                } catch (NumberFormatException exception) {
                                    setSuccess = false;
                                    exception.printStackTrace();
                                }

                            }

                            if (setSuccess) {
                                showProgress(context, "Downloading Orders : Orders Details -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Orders : Orders Details -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Orders : Orders Details -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    // last step: let doInBackground finish
                    finished.release();
                }
            });
        }

        /**
         * Categories are read from an array under the key "state" and stored by numeric id, with
         * an insert followed by an update.
         */
        private void downloadShopCategories() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_shop_category");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Retailers Categories -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            JSONArray categories = response.getJSONArray("state");

                            for (int i = 0; i < categories.length(); i++) {

                                JSONObject obj = categories.getJSONObject(i);
                                String categoryId = obj.getString("shop_category_id");
                                String categoryName = obj.getString("shop_category");
                                try {

                                    if (!dbHelper.insertCategory(database, Integer.parseInt(categoryId), categoryName)) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateCategory(database, Integer.parseInt(categoryId), categoryName);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Retailers Categories -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Retailers Categories -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Retailers Categories -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Inserts retailers with status 1 and makes no update call. Two insert arguments are
         * passed as null. Latitude and longitude are parsed as doubles, so a non-numeric
         * coordinate skips the shop.
         */
        private void downloadShops() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_shop");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Retailers -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            JSONArray shops = response.getJSONArray("shops");

                            for (int i = 0; i < shops.length(); i++) {

                                JSONObject obj = shops.getJSONObject(i);
                                String shopCode = obj.getString("shop_code");
                                String shopName = obj.getString("shop_name");
                                String shopAddress = obj.getString("shop_address");
                                String pin = obj.getString("pincode");
                                String mobile = obj.getString("shop_mobile");
                                String landline = obj.getString("shop_landline");
                                String gstinno = obj.getString("gst_number");
                                // The bit value is stored as the shop's beat id. Beats are
                                // downloaded at step 5, before retailers at step 12.
                                String bitId = obj.getString("bit");
                                String latitude = obj.getString("latitude");
                                String longitude = obj.getString("longitude");
                                String shopType = obj.getString("shop_type");
                                String shopCat = obj.getString("shop_category");
                                try {

                                    if (!dbHelper.insertShop(database, shopCode, shopName, shopAddress, pin, mobile, landline, gstinno,
                                            null, null, bitId, Double.parseDouble(latitude), Double.parseDouble(longitude), shopType, shopCat, 1)) {
                                        setSuccess = false;
                                    }
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Retailers -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Retailers -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Retailers -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * States are the top location level. Each is inserted and then updated by numeric id, and
         * this step reports Completed rather than Done.
         */
        private void downloadStates() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_state");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Location : States -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            //Insert Locations
                            JSONArray states = response.getJSONArray("state");

                            for (int i = 0; i < states.length(); i++) {

                                JSONObject obj = states.getJSONObject(i);
                                String stateId = obj.getString("state_id");

                                String stateName = obj.getString("state_name");
                                try {

                                    if (!dbHelper.insertState(database, Integer.parseInt(stateId), stateName)) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateState(database, Integer.parseInt(stateId), stateName);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Location : States -> Completed", totalItems);
                            } else {
                                showProgress(context, "Downloading Location : States -> Completed With Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Location : States -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Each town carries a district id and is inserted, then updated. Both ids must parse as
         * integers, or the town is skipped.
         */
        private void downloadTowns() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_town");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Loacation: Towns -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            //Insert Locations
                            JSONArray towns = response.getJSONArray("town");

                            for (int i = 0; i < towns.length(); i++) {

                                JSONObject obj = towns.getJSONObject(i);
                                String townID = obj.getString("town_id");
                                String townName = obj.getString("town_name");
                                String townDistrict = obj.getString("district_id");
                                try {

                                    if (!dbHelper.insertTown(database, Integer.parseInt(townID),
                                            townName, Integer.parseInt(townDistrict))) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateTown(database, Integer.parseInt(townID),
                                            townName, Integer.parseInt(townDistrict));
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Loacation: Towns -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Loacation: Towns -> Done with Error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Loacation: Towns -> Failed", totalItems);
                        e.printStackTrace();
                    }

                    runCurrentStep();
                }
            });
        }

        /**
         * Product types come from the Product_type array. They are stored before brands, whose
         * rows refer to a product type id.
         */
        private void downloadProductTypes() {
            JSONObject params = new JSONObject();
            try {
                params.put("Empid", AppHelper.getId(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = AppHelper.buildApiUrl("get_product_type");

            ApiRequests.postRequest(context, 0, url, params, new ApiRequests.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean error = response.getBoolean("error");

                        if (error) {
                            //Error
                            showProgress(context, "Downloading Products: Product Type -> Failed", totalItems);

                        } else {
                            Boolean setSuccess = true;
                            JSONArray types = response.getJSONArray("Product_type");

                            for (int i = 0; i < types.length(); i++) {

                                JSONObject obj = types.getJSONObject(i);
                                String id = obj.getString("product_type_id");
                                String type = obj.getString("product_type");

                                try {
                                    if (!dbHelper.insertProductType(database, Integer.parseInt(id),
                                            type)) {
                                        setSuccess = false;
                                    }
                                    dbHelper.updateProductType(database, Integer.parseInt(id),
                                            type);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }

                            }


                            if (setSuccess) {
                                showProgress(context, "Downloading Products: Product Type -> Done", totalItems);
                            } else {
                                showProgress(context, "Downloading Products: Product Type -> Done with error", totalItems);
                            }
                        }
                    } catch (JSONException e) {
                        showProgress(context, "Downloading Products: Product Type -> Failed", totalItems);
                        e.printStackTrace();
                    }
                    runCurrentStep();
                }
            });
        }

        /**
         * Runs on the main thread after doInBackground has returned, and finishes the run for both
         * the service and the screen.
         */
        @Override
        protected void onPostExecute(String s) {

            try {
                super.onPostExecute(s);

                //Clear the stored locations that were uploaded
                database.execSQL("DELETE FROM location WHERE loc_status = 1");

                // The DELETE removes only rows with loc_status 1, so locations the server rejected
                // or that were never posted stay in the table.
                Toast.makeText(context, "Sync Completed", Toast.LENGTH_SHORT).show();

                //Update Notification
                if (notificationManager != null) {
                    // Clears the ongoing flag, and setProgress(0, 0, false) removes the progress
                    // bar from the notification.
                    notificationBuilder.setContentTitle("Sync Completed")
                            .setContentText("All data saved to server.").setOngoing(false)
                            .setProgress(0, 0, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }

                //ProgressViewUpdate
                showProgress(context, "Sync Completed", totalItems);

                // stopForeground(false) leaves the foreground state but keeps the last
                // notification posted. stopSelf then ends the service.
                stopForeground(false);
                stopSelf();
                // An activity started from a service needs the new-task flag. Clear-task also
                // empties the existing back stack, so the login screen becomes the only activity
                // in the task.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);


            } catch (Exception e) {
                // A failure at any point here, such as in the delete or the activity start, is
                // printed, and every step after it is skipped.
                e.printStackTrace();
            }
        }
    }


    Integer totalSteps = 0;

    // position == totalItems means a download step; any other value is an upload position
    private void showProgress(Context context, String init_msg, Integer position) {

        // Starts at 1 so the upload percentage never divides by zero when there is nothing to
        // upload.
        int total_items = 1;

        if (! totalItems.equals(0)) {
            total_items = totalItems;
        }
        int down_progress = 0;
        int up_progress = 0;
        // Download percentage from the step counter over 15. When a step's callback reports,
        // currentStep already holds the next index. Example: the target callback runs with
        // currentStep 1 and gets (2*100)/15 = 13, while the call made before step 0 is sent gets
        // (1*100)/15 = 6.
        down_progress  = ((currentStep + 1) * 100) / 15;

        // Upload percentage from the zero-based position. Example: position 1 of 4 gives (2*100)/4
        // = 50.
        up_progress = ((position + 1) * 100) / total_items;

        // Sent as a local broadcast with action ProgressUpdate. Receivers read the message under
        // json, the two percentages, and a one-line status under progressInfo.
        Intent intent = new Intent("ProgressUpdate");
        intent.putExtra("json", init_msg);
        intent.putExtra("down_progress", down_progress);
        intent.putExtra("up_progress", up_progress);
        // Download steps pass totalItems itself as the position. Upload positions run from 0 to
        // totalItems-1, so they never match and always take the "Uploading (n/m)" text.
        if (position == totalItems) {
            intent.putExtra("progressInfo", init_msg);
        } else {
            intent.putExtra("progressInfo", "Uploading (" + (position + 1) + "/" + total_items + ")");
        }

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Notification errors are caught so progress still reaches the broadcast receivers, for
        // example when the builder or manager has not been set up yet.
        try {
            if (position == totalItems) {
                notificationBuilder.setContentTitle("Downloading Data");
                notificationBuilder.setProgress(100, down_progress, false);
                notificationBuilder.setContentText(init_msg);
            } else {
                notificationBuilder.setContentTitle("Uploading Data");

                notificationBuilder.setProgress(100, up_progress, false);
                notificationBuilder.setContentText("Uploading (" + (position + 1) + "/" + total_items + ")");
            }
            notification = notificationBuilder.build();
            // Uses notificationId 100, so each update replaces the previous progress notification.
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }        //Encode Param Object

    /**
     * Builds an application/x-www-form-urlencoded body from the top-level keys of obj, in the
     * order its iterator returns them. Pairs are joined with &, and both key and value are encoded
     * as UTF-8. Example: {"data":"a b"} becomes data=a+b. An empty object yields an empty string,
     * and nested values are sent as their toString text.
     */
    public String encodeParams(JSONObject obj) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        Iterator<String> keys = obj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = obj.get(key);

            // The first pair gets no leading &, and every later pair is preceded by exactly one.
            if (first)
                first = false;
            else
                stringBuilder.append("&");
            stringBuilder.append(URLEncoder.encode(key, "UTF-8"));
            stringBuilder.append("=");
            stringBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return stringBuilder.toString();
    }
}
