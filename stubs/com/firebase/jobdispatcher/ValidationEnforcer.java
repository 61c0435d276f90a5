/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: the check behind FirebaseJobDispatcher.getValidator(), which the app logs.
 */
package com.firebase.jobdispatcher;

public final class ValidationEnforcer {

    ValidationEnforcer() {
    }

    /** A job can run when it names its service and has a tag. */
    public boolean isValid(Job job) {
        return job != null && job.getService() != null && job.getTag() != null && !job.getTag().isEmpty();
    }
}
