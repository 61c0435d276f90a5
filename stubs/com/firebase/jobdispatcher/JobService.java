/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: the service a job runs in. The driver makes a new instance for each run and gives it
 * the application as its base context, so the service can be used as a Context. Only the members
 * the app calls.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    private GooglePlayDriver driver;

    /** true: the work goes on after return, and jobFinished is called when it ends. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (driver != null) {
            driver.finished(job, needsReschedule);
        }
    }

    void attach(Context base, GooglePlayDriver driver) {
        attachBaseContext(base);
        this.driver = driver;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
