/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: how soon a job asked to reschedule (jobFinished(job, true)) runs again. The stand-in
 * waits the initial back-off each time.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30);

    final int initialBackoffSeconds;

    private RetryStrategy(int initialBackoffSeconds) {
        this.initialBackoffSeconds = initialBackoffSeconds;
    }
}
