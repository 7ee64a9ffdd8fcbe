package com.calnolio.actor_stage;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * The state of a {@link Stage}
 */
@EnhancedBySuperJava
public enum StageState {

    /**
     * The stage has just been initialized and is currently being configured by the stage builder
     */
    CONFIGURING,
    /**
     * The stage has started but not completed its startup. This means initial actors are started or the managers
     * are started.
     */
    STARTING,
    /**
     * The stage is running with no error.
     */
    RUNNING,
    /**
     * The stage has just started the procedure to call stop() on its actors and their connected workers.
     */
    PREPARE_STOP,
    /**
     * The stage is Stopping all actors and their workers and stops all other resources.
     */
    STOPPING,
    /**
     * The stage is disposed and won't receive any more commands or events
     */
    DISPOSED
}
