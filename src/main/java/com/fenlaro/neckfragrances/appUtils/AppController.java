/*
 * Application class that stores itself in a static instance during onCreate. It creates one Volley
 * request queue lazily, and every caller of addToRequestQueue shares it. It also installs multidex
 * as soon as the base context is attached and replaces the VM StrictMode policy with an empty one.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class AppController extends Application{

    public static final String LOG_TAG = AppController.class.getSimpleName();

    private static AppController instance;
    private RequestQueue requestQueue;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns null until the application's onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }
    
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Every request gets the same tag, so all of them can be cancelled together through the
        // queue's cancelAll by tag.
        request.setTag(LOG_TAG);
        getRequestQueue().add(request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // An empty builder gives a policy with no checks, replacing any VM policy set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

    }
}
