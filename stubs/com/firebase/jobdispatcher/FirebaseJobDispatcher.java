/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: the app's entry point; the work is done by the GooglePlayDriver. Only the members the
 * app calls.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;
    private final ValidationEnforcer validator = new ValidationEnforcer();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public ValidationEnforcer getValidator() {
        return validator;
    }

    /** Throws ScheduleFailedException for a job without a service or a tag. */
    public void mustSchedule(Job job) {
        if (!validator.isValid(job)) {
            throw new ScheduleFailedException("Job is not valid: " + job);
        }
        driver.schedule(job);
    }

    /** Drops the job with this tag if it has not started yet. */
    public void cancel(String tag) {
        driver.cancel(tag);
    }

    /** Drops every job that has not started yet. */
    public void cancelAll() {
        driver.cancelAll();
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
