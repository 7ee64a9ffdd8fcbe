// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async._stageintegration;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Mirrors a delegate promise and can be aborted: abort() runs beforeAbort (which stops the work)
 * and then fails this promise with BasicReason.ABORTED.
 */
public final class SimpleAbortablePromise<T> extends AbstractDelegatingPromise<T> implements AbortablePromise<T> {

    private final Actor actor;
    private final PendingPromise<T> mirror = Promise.pending();
    private final Supplier<Promise<Void>> beforeAbort;
    private final AtomicBoolean aborted = new AtomicBoolean();

    private SimpleAbortablePromise(Actor actor, Promise<T> delegate, Supplier<Promise<Void>> beforeAbort) {
        this.actor = actor;
        this.beforeAbort = beforeAbort;
        delegate.thenDontWait(mirror::ok, mirror::fail);
    }

    public static <T> SimpleAbortablePromise<T> create(Actor actor, Promise<T> delegate,
            Supplier<Promise<Void>> beforeAbort) {
        return new SimpleAbortablePromise<>(actor, delegate, beforeAbort);
    }

    @Override
    public Promise<Void> abort() {
        if (!aborted.compareAndSet(false, true)) {
            return Promise.okVoid();
        }
        Promise<Void> stopped;
        try {
            stopped = beforeAbort.get();
        } catch (ActorRuntimeException e) {
            stopped = Promise.failed(e.failure());
        } catch (RuntimeException e) {
            stopped = Promise.failed(Failure.error(actor.logBug(e)));
        }
        mirror.fail(Failure.ofReason(Failure.BasicReason.ABORTED,
                "The call was aborted by actor " + actor.actorAddress() + " '" + actor.name() + "'"));
        return stopped;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <P extends Promise<T> & InternalPromise<T>> P internalPromise() {
        return (P) mirror;
    }
}
