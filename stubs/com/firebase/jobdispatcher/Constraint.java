/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: the conditions a job asks for. A job that needs a network waits for one.
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
