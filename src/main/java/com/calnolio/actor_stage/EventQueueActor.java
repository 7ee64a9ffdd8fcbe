/*
 * Wraps an event queue in an actor whose address and name both come from the queue's name, and
 * ties that actor to the thread it starts on. afterStart attaches the execution context to the
 * current thread and beforeStop detaches it, so the two form a pair. The actor loads no operations
 * of its own.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor_stage._internal.ExecutionContext;
import com.calnolio.actor_stage._internal.ThreadAlreadyOccupiedException;
import com.calnolio.base.sugar.EventQueue;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.List;

@EnhancedBySuperJava
public final class EventQueueActor extends Actor {

    private final EventQueue queue;

    public EventQueueActor(EventQueue queue) {
        super(ActorAddress.of("EventQueue", queue.name().toString()), queue.name().toString());
        this.queue = queue;
    }

    @Override
    protected Promise<Void> afterStart() {
        try {
            ExecutionContext.attachContextToCurrentThread();
            return super.afterStart();
        } catch (ThreadAlreadyOccupiedException e) {
            // A thread can hold only one attached actor. If another actor already holds it,
            // startup does not throw; it returns a failed bad-request promise, so the caller sees
            // the clash through the start result.
            return Promise.failed(Failure.badRequest(this + " tried to attach itself to thread " + Thread.currentThread().getName() + ", but the thread was already occupied by another actor. " +
                    "Note that there can be at most one stage that utilizes the UI. " +
                    "Please ensure that you call headless() on the StageBuilder for any stage which shouldn't use the UI."));
        }
    }

    @Override
    protected Promise<Void> beforeStop() {
        // Runs on the queue's thread: lets go of the thread that afterStart attached this actor to.
        ExecutionContext.detachContextFromCurrentThread();
        return super.beforeStop();
    }

    public EventQueue eventQueue() {
        return queue;
    }

    protected Promise<?> loadOperations(ActorApiContext api) {
        // Always yields an empty list, so this actor registers no operations.
        return Promise.of(List.of());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +  "[actorAddress=" + this.actorAddress() + ", eventQueuename=" + this.queue.name() + "]";
    }
}
