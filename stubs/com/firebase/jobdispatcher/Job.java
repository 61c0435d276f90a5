/*
 * Stand-in for Firebase JobDispatcher (not served): a small working replacement that keeps the
 * library's names. Scheduling a job runs its JobService's onStartJob on the main looper with the
 * job's tag, once the job's trigger window opens and, for a job that needs a network, one is up;
 * cancel and replace work by tag.
 * This class: a job as the app builds it, which is also what its service is handed. Only the members
 * the app calls.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

import java.util.Arrays;

public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final boolean recurring;
    private final RetryStrategy retryStrategy;
    private final boolean replaceCurrent;
    private final int lifetime;
    private final int[] constraints;
    private final Trigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        retryStrategy = builder.retryStrategy;
        replaceCurrent = builder.replaceCurrent;
        lifetime = builder.lifetime;
        constraints = builder.constraints;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    @Override
    public String getTag() {
        return tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    Trigger getTrigger() {
        return trigger;
    }

    int[] getConstraints() {
        return constraints;
    }

    RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    @Override
    public String toString() {
        return "Job{tag=" + tag + ", service=" + (service == null ? null : service.getName())
                + ", recurring=" + recurring + ", trigger=" + trigger + ", replaceCurrent=" + replaceCurrent
                + ", lifetime=" + lifetime + ", constraints=" + Arrays.toString(constraints)
                + ", extras=" + extras + "}";
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private boolean replaceCurrent;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];
        private Trigger trigger = Trigger.NOW;
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints == null ? new int[0] : constraints.clone();
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
