package com.calnolio.actor_stage._internal;

import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Provides a schedule-execution mechanism of Runnables to {@link ExecutionContext}.
 */
@EnhancedBySuperJava
public interface ExecutorInterface {

    /**
     * Schedules a runnable to be run in the given run context.
     */
    void schedule(RunContext runContext, Runnable runnable);

    /**
     * Called by ExecutionContext.stop after the context is marked stopped; overriding is optional.
     */
    default void stop() {
        // nothing to do
    }
}
