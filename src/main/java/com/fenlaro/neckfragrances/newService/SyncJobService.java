package com.fenlaro.neckfragrances.newService;

import android.content.Intent;
import android.util.Log;

import com.firebase.jobdispatcher.s;
import com.firebase.jobdispatcher.t;
import com.fenlaro.neckfragrances.JobSchedulerHelper;
import com.fenlaro.neckfragrances.appUtils.SyncLocationService;

public class SyncJobService extends t {


    @Override
    public boolean a(s job) {
        Log.d("Scheduling", "Sync Location Job Service Started...");

        // Queues the next location job on every run before starting the service.
        JobSchedulerHelper.scheduleLocationJob( getApplicationContext());

        Intent locationSERVICE = new Intent( getApplicationContext(), SyncLocationService.class);
        getApplicationContext().startService(locationSERVICE);

        // The work continues in SyncLocationService, not in this job.
        return false;
    }

    @Override
    public boolean b(s job) {
        return false;
    }


}
