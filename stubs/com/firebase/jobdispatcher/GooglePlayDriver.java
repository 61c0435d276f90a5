/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: keeps the jobs that have not started, keyed by tag, and starts each one on the main
 * looper when its window opens: a new instance of the job's service, given the application as its
 * context, gets onStartJob. A job whose onStartJob returns true runs until jobFinished; asked to
 * reschedule, it runs again after its retry strategy's back-off. A recurring job runs once per
 * schedule call (the app schedules the next run itself). A job that needs a network (ON_ANY_NETWORK)
 * and whose window opens with none waits, still pending, until the system's connectivity broadcast
 * comes with a connection. Lifetime is not checked.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GooglePlayDriver {
    private static final String TAG = "FJD.GooglePlayDriver";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();
    /** Starts of jobs whose window opened with no network; each is tried again when the connection changes. */
    private final List<Runnable> waiting = new ArrayList<>();

    public GooglePlayDriver(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (GooglePlayDriver.this) {
                    for (Runnable start : waiting) {
                        handler.post(start);
                    }
                    waiting.clear();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    synchronized void schedule(Job job) {
        schedule(job, job.getTrigger().windowStartSeconds * 1000L);
    }

    private synchronized void schedule(final Job job, long delayMillis) {
        final String tag = job.getTag();
        Runnable current = pending.get(tag);
        if (current != null) {
            if (!job.shouldReplaceCurrent()) {
                return;
            }
            handler.removeCallbacks(current);
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                synchronized (GooglePlayDriver.this) {
                    if (pending.get(tag) != this) {
                        return;
                    }
                    if (Arrays.stream(job.getConstraints()).anyMatch(c -> c == Constraint.ON_ANY_NETWORK) && !connected()) {
                        waiting.add(this);
                        return;
                    }
                    pending.remove(tag);
                }
                start(job);
            }
        };
        pending.put(tag, start);
        handler.postDelayed(start, delayMillis);
    }

    synchronized void cancel(String tag) {
        Runnable start = pending.remove(tag);
        if (start != null) {
            handler.removeCallbacks(start);
        }
    }

    synchronized void cancelAll() {
        for (Iterator<Runnable> it = pending.values().iterator(); it.hasNext(); ) {
            handler.removeCallbacks(it.next());
            it.remove();
        }
    }

    private boolean connected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private void start(Job job) {
        JobService service;
        try {
            service = job.getService().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create " + job.getService().getName() + " for job " + job.getTag(), e);
            return;
        }
        service.attach(context, this);
        Log.d(TAG, "Starting job " + job.getTag() + " in " + job.getService().getName());
        service.onStartJob(job);
    }

    /** From JobService.jobFinished. */
    void finished(JobParameters parameters, boolean needsReschedule) {
        if (needsReschedule && parameters instanceof Job) {
            Job job = (Job) parameters;
            schedule(job, job.getRetryStrategy().initialBackoffSeconds * 1000L);
        }
    }
}
