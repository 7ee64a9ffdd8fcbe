// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor.worker.WorkerConfiguration;
import com.calnolio.base.misc.Uuid;

/** The library's access to the stage, provided by the stage as a service. */
public interface StageAccess {

    /** The stage's implementation, found once through ServiceLoader. */
    static StageAccess stageAccess() {
        return StageAccessHolder.INSTANCE;
    }

    ProxyContext createProxy(ActorAddress address);

    ProxyContext createWorkerProxy(ClassId workerId, WorkerConfiguration configuration);

    Uuid logBug(Throwable t);

    /** IllegalStateException if no actor runs on the current thread. */
    Actor currentActor();

    boolean isActorAttached();

    /** Runs r on the stage's executor for work of no actor. */
    void staticSchedule(Runnable r);

    Uuid staticLogException(Throwable t);
}
