/*
 * Enumerates five actor lifecycle states, declared in order from IDLE to STOPPED.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

@EnhancedBySuperJava
public enum ActorState {
    /**
     * Declaration order sets each ordinal, so reordering changes compareTo results.
     */
    IDLE, STARTING, RUNNING, STOPPING, STOPPED
}
