/*
 * Schedules two background jobs through one shared Firebase JobDispatcher: a one-off data sync
 * that needs any network, and a recurring location job. Each schedule method creates the
 * dispatcher if needed, cancels its own tag, builds the job and calls mustSchedule. If scheduling
 * throws, rescheduleAll cancels everything and calls both schedule methods again, and the static
 * rescheduling flag keeps that retry from recursing.
 */
package com.fenlaro.neckfragrances;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.fenlaro.neckfragrances.newService.SyncDataJobService;
import com.fenlaro.neckfragrances.newService.SyncJobService;

public class JobSchedulerHelper {
    /**
     * Created on first use and then shared by both schedule methods.
     */
    public static FirebaseJobDispatcher dispatcher;
    private static boolean rescheduling;

    private static void initDispatcher(Context context) {
        if (dispatcher == null) {
            dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }
        // Callers only get here while dispatcher is null, so this clears every job once, right
        // before the first job is scheduled.
        dispatcher.cancelAll();
    }

    public static void scheduleDataSyncJob(Context context) {

        if (dispatcher == null)
            initDispatcher(context);
        // Cancelling the tag first, together with setReplaceCurrent, means a repeated call
        // replaces the pending sync job instead of adding a second one.
        dispatcher.cancel("ViniDataSyncJob");


        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("some_key", "some_value");

        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(SyncDataJobService.class)
                // uniquely identifies the job
                .setTag("ViniDataSyncJob")
                .setRecurring(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                // constraints that need to be satisfied for the job to run
                .setConstraints(
                        // run on any network
                        Constraint.ON_ANY_NETWORK
                )
                .setExtras(myExtrasBundle)
                .build();

        // The validator result is only logged; an invalid job still goes to mustSchedule, and any
        // failure shows up there.
        Log.d("Scheduling", "valid " + dispatcher.getValidator().isValid(myJob) + " --> " + myJob.toString());
        try {
            dispatcher.mustSchedule(myJob);
        } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
            rescheduleAll(context);
            e.printStackTrace();
        }
    }

    public static void scheduleLocationJob(Context context) {

        if (dispatcher == null)
            initDispatcher(context);
        dispatcher.cancel("viniLocationJob");


        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("showMe", "yesSee");

        // The 600 to 660 second window makes each run due roughly every 10 to 11 minutes, with
        // retries backing off exponentially and the job kept across reboots by Lifetime.FOREVER.
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(SyncJobService.class)
                // uniquely identifies the job
                .setTag("viniLocationJob")
                .setRecurring(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setTrigger(Trigger.executionWindow(600, 660))
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                .setExtras(myExtrasBundle)
                .build();

        Log.d("Scheduling", "valid " + dispatcher.getValidator().isValid(myJob) + " --> " + myJob.toString());
        try {
            dispatcher.mustSchedule(myJob);
        } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
            rescheduleAll(context);
            e.printStackTrace();
        }
    }

    /**
     * Everything is cancelled on failure, so both jobs are scheduled again, once: a failure while
     * they are scheduled again is not retried.
     */
    private static void rescheduleAll(Context context) {
        if (!rescheduling) {
            // The flag is set before the nested schedule calls, so a failure inside them reaches
            // this check with the flag true and returns without looping.
            rescheduling = true;
            dispatcher.cancelAll();
            scheduleDataSyncJob(context);
            scheduleLocationJob(context);
            rescheduling = false;
        }
    }
}
