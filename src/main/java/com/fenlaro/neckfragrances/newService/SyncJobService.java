/*
 * Job that, each time it runs, schedules the next location job through JobSchedulerHelper and
 * starts SyncLocationService, then reports that no work is left running.
 */
package com.fenlaro.neckfragrances.newService;

import android.content.Intent;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;

public class SyncJobService extends JobService {


    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d("Scheduling", "Sync Location Job Service Started...");

        // Rescheduling comes first, so the next run is already queued even if starting the service
        // below throws.
        JobSchedulerHelper.scheduleLocationJob( getApplicationContext());

        Intent locationService = new Intent( getApplicationContext(), SyncLocationService.class);
        getApplicationContext().startService(locationService);

        // False tells the dispatcher the job's work is already done, so jobFinished() is never
        // needed here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // False asks the dispatcher not to reschedule a job stopped early.
        return false;
    }


}
