/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: when a job may start, a window in seconds from the schedule call; the stand-in starts
 * it when the window opens.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    /** As soon as possible: the default when the app sets no trigger. */
    static final Trigger NOW = new Trigger(0, 0);

    final int windowStartSeconds;
    final int windowEndSeconds;

    private Trigger(int windowStartSeconds, int windowEndSeconds) {
        this.windowStartSeconds = windowStartSeconds;
        this.windowEndSeconds = windowEndSeconds;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }

    @Override
    public String toString() {
        return "Trigger{" + windowStartSeconds + ".." + windowEndSeconds + "s}";
    }
}
