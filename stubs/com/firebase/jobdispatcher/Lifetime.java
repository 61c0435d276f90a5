/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: how long a job is kept. The stand-in keeps jobs for the process only, so the value is
 * recorded and not acted on.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** The default. */
    static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
