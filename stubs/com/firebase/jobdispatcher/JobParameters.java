/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: what onStartJob, onStopJob and jobFinished are handed; it names the job by its tag.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
