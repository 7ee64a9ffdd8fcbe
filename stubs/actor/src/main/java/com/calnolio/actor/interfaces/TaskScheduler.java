// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.interfaces;

import com.calnolio.actor.timer.TimerId;

import org.jetbrains.annotations.Nullable;

/** Timers; times are in milliseconds. */
public interface TaskScheduler {
    TimerId schedulePeriodicTask(long intervalMillis, Runnable task);

    TimerId runAfter(long delayMillis, Runnable task);

    /** A null id is ignored. */
    void abortScheduledTask(@Nullable TimerId id);
}
