package com.fenlaro.neckfragrances.appUtils;

import c.a.a.k;
import c.a.a.l;
import c.a.a.n;
import c.a.a.t;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response body as a JSONObject, and carries the headers and priority the caller
 * supplies.
 */
public class JsonObjectRequest extends l<JSONObject>{

    l.b_2 priority;
    private n.b_2<JSONObject> listener;
    private Map<String, String> headers;
    public JsonObjectRequest(String url, Map<String, String> headers, n.b_2<JSONObject> Listener, n.a_2 ErrorListener, l.b_2 priority) {
        super( 1, url, ErrorListener);
        this.listener = Listener;
        this.headers = headers;
        this.priority = priority;
    }

    @Override
    protected n<JSONObject> a(c.a.a.i response) {
        try {
            String JsonString = new String(response.b, c.a.a.u.e_2.a(response.c));

            try {

                return n.a(new JSONObject(JsonString), c.a.a.u.e_2.a(response));
            }
            catch (JSONException je) {
                // A body that is not valid JSON is logged in full and returned as an error result,
                // not thrown.
                AppHelper.logLong(LogTags.volleyTag, "ParseError: " + JsonString);
                return n.a( new k(je));
            }
        }
        catch(UnsupportedEncodingException ue) {
            return n.a( new k(ue));
        }
    }

    @Override
    protected void a(JSONObject response) {
        // A null response is logged and never handed to the listener.
        if(response != null) {
            listener.a(response);
        } else {
            t.e("No listener attached with %s class", JsonObjectRequest.class.getName() );
        }
    }

    @Override
    public l.b_2 g() {
        return priority;
    }

    @Override
    protected Map<String, String> q() {
        return headers;
    }
}
