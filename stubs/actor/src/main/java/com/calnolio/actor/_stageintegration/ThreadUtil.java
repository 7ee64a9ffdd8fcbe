// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.Actor;

/** Thread helpers for messages and checks. */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static String currentThreadInfo() {
        Thread thread = Thread.currentThread();
        return "'" + thread.getName() + "' (id " + thread.getId() + ")";
    }

    /** IllegalStateException unless actor is the actor running on the current thread. */
    public static void checkContext(Actor actor) {
        StageAccess stage = StageAccess.stageAccess();
        if (!stage.isActorAttached() || stage.currentActor() != actor) {
            throw new IllegalStateException("Called outside the context of " + actor + " on thread " + currentThreadInfo());
        }
    }
}
