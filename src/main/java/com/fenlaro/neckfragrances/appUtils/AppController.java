package com.fenlaro.neckfragrances.appUtils;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;

import c.a.a.l;
import c.a.a.m;

/**
 * getInstance returns null until onCreate has run for the process.
 */
public class AppController extends Application{

    public static final String LOG_TAG = AppController.class.getSimpleName();

    private static AppController Instance;
    private m requestQueue;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static synchronized AppController getInstance() {
        return Instance;
    }
    
    /**
     * Created on first use from the application context, so it outlives any activity.
     */
    public m getRequestQueue() {
        if (requestQueue == null)
            requestQueue = c.a.a.u.j.a(getApplicationContext());

        return requestQueue;
    }

    public <T> void addToRequestQueue(l<T> Request) {
        Request.b(LOG_TAG);
        getRequestQueue().a(Request);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        b.n.a_2.c(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;

        // Sets a VM policy with no checks enabled, replacing any earlier one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

    }
}
