
package com.calnolio.base.sugar;

/** A named event queue (e.g. a UI thread), found through ServiceLoader. */
public interface EventQueue {
    String name();

    /** Runs the task on the queue's own thread. */
    void execute(Runnable task);
}
