package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.interfaces.Logger;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.eventbus.EventBus;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the event bus, logger and run-context hooks used by LocalEndpoint. Every handler
 * callback the endpoint makes goes through runTask, so it runs in the run context it is given.
 */
@EnhancedBySuperJava
public interface EndpointConfig {
    /**
     * The Vert.x {@link EventBus} to use.
     */
    @NotNull
    EventBus getEventBus();

    /**
     * The logger to use.
     */
    @NotNull
    Logger logger();

    /**
     * Returns the current run context.
     */
    @NotNull
    RunContext currentRunContext();

    /**
     * Runs the given action in the given run context.
     */
    void runTask(@NotNull RunContext runContext, @NotNull Runnable action);

    /**
     * Returns the {@link Failure} to be used when a request fails due to local shutdown.
     */
    @NotNull
    Failure localShutdownFailure();
}
