/*
 * Sends app requests to the backend in two ways. postRequest puts a JSONObject under a single
 * "data" form field and queues it as a Volley request from a background thread. It reports both
 * success and failure through ResponseListener.onResponse, with failures as an object holding
 * "error" and "msg". uploadFile and callApi instead pick a Retrofit ApiInterface method by a
 * case-insensitive name, enqueue it, and report through ApiCallback, turning HTTP status codes
 * into short messages. setPriority stores the Volley priority in a static field, and postRequest
 * reads that field right after setting it.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import com.google.gson.Gson;

import com.fenlaro.neckfragrances.interfaces.ApiInterface;
import com.fenlaro.neckfragrances.network.RetrofitClient;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequests {
    /**
     * Shared by every postRequest call; setPriority writes it just before each request is built.
     */
    public static Request.Priority priority;

    /**
     * Maps 0 to IMMEDIATE, 1 to HIGH, 2 to NORMAL and 3 to LOW; any other value, such as 5 or -1,
     * falls back to NORMAL.
     */
    public static void setPriority(int request_priority){
        switch(request_priority){
            case 0:
                priority = Request.Priority.IMMEDIATE;
                break;
            case 1:
                priority = Request.Priority.HIGH;
                break;
            case 2: priority=Request.Priority.NORMAL;
                break;
            case 3:
                priority = Request.Priority.LOW;
                break;
            default:priority = Request.Priority.NORMAL;
        }
    }


    /**
     * Receives both server replies and the error objects built in postRequest, so callers check
     * for an "error" key to tell them apart.
     */
    public interface ResponseListener {
        public void onResponse(JSONObject response);
    }


    /**
     * Returns at once; all the work, including the host probe, runs on a new thread, so the
     * listener is called later from Volley and not from this call.
     */
    public static void postRequest(Context context, int request_priority, String method_name, JSONObject data, ResponseListener listener){
        new Thread(new Runnable() {
            public String requestURL;

            @Override
            public void run() {
                // Probe the host first, once more when the first probe fails; the request is sent
                // either way
                requestURL = method_name;
                // Each probe opens a plain TCP socket to AppHelper.host on port 80 with a 2000 ms
                // connect timeout, so an unreachable host can hold back the request by about four
                // seconds.
                try {
                    InetSocketAddress address = new InetSocketAddress(AppHelper.host, 80);
                    Socket sock = new Socket();
                    sock.connect(address, 2000);
                    sock.close();
                } catch (IOException e) {
                    try {
                        InetSocketAddress address = new InetSocketAddress(AppHelper.host, 80);
                        Socket sock = new Socket();
                        sock.connect(address, 2000);

                        sock.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    e.printStackTrace();
                }
                try {
                    setPriority(request_priority);
                    Map<String, String> params = new HashMap<>();
                    // The whole payload travels as one form field named "data" that holds the JSON
                    // text.
                    params.put("data", data.toString());
                    Log.d("postdata :", new Gson().toJson(params));
                    Listener responseListener = new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(LogTags.volleyTag, "ResponseClass: " + context.getClass().getName());
                            Log.d(LogTags.volleyTag, "ResponseURL: " + requestURL);
                            Log.d(LogTags.volleyTag, "Response postdata: " + params);
                            AppHelper.logLong(LogTags.volleyTag, "ResponsePostData: " + data.toString());
                            AppHelper.logLong(LogTags.volleyTag, "ResponseResult: " + response.toString());
                            listener.onResponse(response);
                        }
                    };

                    ErrorListener errorListener = new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Error replies always take the same shape, {"error": true, "msg":
                            // ...}, so callers can read them like a normal response.
                            JSONObject resultObj = new JSONObject();
                            try {
                                String msg;
                                NetworkResponse networkResponse = error.networkResponse;
                                // With a server status the message carries the code, so a 503
                                // gives "lost internet connection: 503"; without one it carries
                                // the error's class name, such as "lost internet connection:
                                // TimeoutError".
                                if (networkResponse != null) {
                                    msg = "lost internet connection: " + networkResponse.statusCode;
                                } else {
                                    String errorMessage = error.getClass().getSimpleName();
                                    if (!TextUtils.isEmpty(errorMessage)) {
                                        msg = "lost internet connection: " + errorMessage;
                                    } else {
                                        msg = "lost internet connection ";
                                    }
                                }
                                resultObj.put("error", true);
                                resultObj.put("msg", msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(LogTags.volleyTag, "ResponseClass: " + context.getClass().getName());
                            Log.d(LogTags.volleyTag, "ResponseURL: " + requestURL);
                            AppHelper.logLong(LogTags.volleyTag, "ResponsePostData: " + data.toString());
                            AppHelper.logLong(LogTags.volleyTag, "ResponseError: " + resultObj.toString());
                            listener.onResponse(resultObj);
                        }
                    };

                    JsonObjectRequest req = new JsonObjectRequest(requestURL, params, responseListener, errorListener, priority);
                    // Volley's DefaultRetryPolicy here allows 15 s for the first attempt and one
                    // retry; with a multiplier of 1 the timeout grows by its full current value,
                    // so the retry gets 30 s.
                    req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
                    AppController.getInstance().addToRequestQueue(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            }).start();

    }

    /**
     * Sends one file plus the JSON text as a multipart call; only the name "Add_expense", in any
     * letter case, maps to an endpoint.
     */
    public static void uploadFile(final Context context,String url, String filePath, JSONObject data, ApiCallback callback) {
        File file = new File(filePath);

        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The file part is named "file" and carries the file's own name, so a path ending in
        // receipt.jpg sends the filename receipt.jpg.
        MultipartBody.Part multipartBody_files = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        RequestBody jsonRequestBody = null;
        try {
            jsonRequestBody = RequestBody.create(MediaType.parse("text/plain"), data.toString());
            // toString(1) only pretty-prints the JSON for the log; the request body above is
            // already built from the compact form.
            Log.d("jsonObject", "requestUploadSurvey: RequestBody : " + data.toString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiInterface apiService = RetrofitClient.getRetrofit().create(ApiInterface.class);
        Call<Object> currentCall = null;
        if (url.equalsIgnoreCase("Add_expense")) {
            currentCall = apiService.addExpense(jsonRequestBody, multipartBody_files);
        }
        // An unknown name fails at once with "not found", before any network call; a 404 reply
        // produces the same text.
        if (currentCall == null) {
            callback.onError("not found");
            return;
        }
        currentCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    Log.d("json--", response.body().toString());
                    JSONObject json = null;
                    try {
                        // The body arrives as a generic Object, so Gson serialises it back to JSON
                        // and it is parsed again to give callers an org.json object.
                        json = new JSONObject(new Gson().toJson(response.body()));
                        Log.d("json--", json.toString());
                        callback.onSuccess(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("json failed--", response.message());
                    String error;
                    // 401, 404 and 500 each get their own message; every other code, 402 included,
                    // becomes "unknown error".
                    switch (response.code()) {
                        case 404:
                            error = "not found";
                            break;
                        case 500:
                            error = "not logged in or server broken";
                            break;
                        case 401:
                            error = "unAuthorized";
                            break;
                        case 402:
                        default:
                            error = "unknown error";
                            break;
                    }

                    callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("json error", t.getMessage());
                Log.d("json error", t.getLocalizedMessage());
                callback.onError(t.getMessage());
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Picks a Retrofit call by a case-insensitive name: "login" sends a map whose "data" entry is
     * the JSONObject itself, and "Add_expense" sends the JSON text as a plain-text part with no
     * file.
     */
    public static void callApi(final Context context, String url, JSONObject data, ApiCallback callback) {
        HashMap<String, Object> postdata = new HashMap<>();
        postdata.put("data", data);

        ApiInterface apiService = RetrofitClient.getRetrofit().create(ApiInterface.class);
        Call<Object> currentCall = null;
        if (url.equalsIgnoreCase("login")) {
            currentCall = apiService.login(postdata);
        } else if (url.equalsIgnoreCase("Add_expense")) {
            currentCall = apiService.addExpense(RequestBody.create(MediaType.parse("text/plain"), data.toString()), null);
        }
        // Any other name fails at once with "not found", before any network call.
        if (currentCall == null) {
            callback.onError("not found");
            return;
        }

        currentCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    Log.d("json--", response.body().toString());
                    JSONObject json = null;
                    try {
                        json = new JSONObject(new Gson().toJson(response.body()));
                        Log.d("json--", json.toString());
                        callback.onSuccess(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("json failed--", response.message());
                    String error;
                    switch (response.code()) {
                        case 404:
                            error = "not found";
                            break;
                        case 500:
                            error = "not logged in or server broken";
                            break;
                        case 401:
                            error = "unAuthorized";
                            break;
                        case 402:
                        default:
                            error = "unknown error";
                            break;
                    }

                    callback.onError(error);

                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("json error", t.getMessage());
                Log.d("json error", t.getLocalizedMessage());
                callback.onError(t.getMessage());
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * uploadFile and callApi call at most one of these for each reply; onError receives either a
     * mapped status message or the failure's own message.
     */
    public interface ApiCallback {
        public void onSuccess(JSONObject result);
        public void onError(String error);
    }
}
