/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens; cancel and replace work by tag.
 * This class: keeps the jobs that have not started, keyed by tag, and starts each one on the main
 * looper when its window opens: a new instance of the job's service, given the application as its
 * context, gets onStartJob. A job whose onStartJob returns true runs until jobFinished; asked to
 * reschedule, it runs again after its retry strategy's back-off. A recurring job runs once per
 * schedule call (the app schedules the next run itself); constraints and lifetime are not checked.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GooglePlayDriver {
    private static final String TAG = "FJD.GooglePlayDriver";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    public GooglePlayDriver(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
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
