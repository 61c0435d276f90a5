/*
 * Volley POST request that sends the caller's parameter map as a form body. The response is
 * decoded with the charset from its headers and parsed into a JSONObject. A body that is not a
 * JSON object is logged through AppHelper.logLong and reaches the error listener as a ParseError.
 * A parsed object is cached according to the response's cache headers and handed to the listener.
 */
package com.fenlaro.neckfragrances.appUtils;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response body as a JSONObject, and carries the form parameters and priority the
 * caller supplies.
 */
public class JsonObjectRequest extends Request<JSONObject>{

    /**
     * Priority the queue uses to order this request among others; getPriority returns it
     * unchanged.
     */
    Request.Priority priority;
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;
    public JsonObjectRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        // Always POST, so Volley sends the map from getParams as a URL-encoded form body.
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
        this.priority = priority;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // parseCharset falls back to ISO-8859-1 when the Content-Type header names no charset.
            String jsonString = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));

            try {

                return Response.success(new JSONObject(jsonString), com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (JSONException je) {
                AppHelper.logLong(LogTags.volleyTag, "ParseError: " + jsonString);
                return Response.error( new ParseError(je));
            }
        }
        catch(UnsupportedEncodingException ue) {
            return Response.error( new ParseError(ue));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if(response != null) {
            // Volley delivers this on the main thread by default, so the listener may update views
            // directly.
            listener.onResponse(response);
        } else {
            VolleyLog.e("No listener attached with %s class", JsonObjectRequest.class.getName() );
        }
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
