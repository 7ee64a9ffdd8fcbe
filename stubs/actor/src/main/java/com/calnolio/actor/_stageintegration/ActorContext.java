// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.Actor;
import com.calnolio.actor.interfaces.TaskScheduler;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.misc.Uuid;
import com.calnolio.log.ActorLog;

/**
 * What the stage gives a running actor (implemented by the stage's Brain, attached through
 * ActorAccess.attach). Timers run their tasks on the actor in RunContext.NONE.
 */
public interface ActorContext extends TaskScheduler {
    Actor getActor();

    Uuid logBug(Throwable t);

    ActorLog actorLog();

    /** The run context of the code running now: a transaction's, or RunContext.NONE. */
    RunContext currentRunContext();

    /** Runs r on the actor in the given run context; IllegalArgumentException if that context has ended. */
    void schedule(RunContext runContext, Runnable r);

    /** schedule(RunContext.NONE, r); callable from any thread. */
    void postRunnable(Runnable r);

    <T> void publishEvent(String eventId, T data, IoBiConsumer<? super T, EventValueWriter> writer);
}
