// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor;

import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ActorContext;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor.interfaces.TaskScheduler;
import com.calnolio.actor.timer.TimerId;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.misc.Uuid;
import com.calnolio.log.Log;
import com.calnolio.log.records.LogRecord;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An actor: runs on a stage, one task at a time, in the context the stage attaches to it (see
 * ActorAccess). Everything but the constructor and the accessors needs that context.
 */
public abstract class Actor implements Logger, TaskScheduler {

    static {
        ActorAccess.connect(new ActorAccess.Bridge() {
            @Override
            public Object slot(Actor actor) {
                return actor.slot;
            }

            @Override
            public Promise<?> loadOperations(Actor actor, ActorApiContext context) {
                return actor.loadOperations(context);
            }

            @Override
            public Promise<Void> afterStart(Actor actor) {
                return actor.afterStart();
            }

            @Override
            public Promise<Void> beforeStop(Actor actor) {
                return actor.beforeStop();
            }
        });
    }

    private final ActorAddress address;
    private final String name;
    private final Object slot = ActorAccess.newSlot();

    protected Actor(ActorAddress address, String name) {
        this.address = address;
        this.name = name;
    }

    public final ActorAddress actorAddress() {
        return address;
    }

    public final String name() {
        return name;
    }

    /** The actor running on the current thread; IllegalStateException if there is none. */
    public static Actor current() {
        return StageAccess.stageAccess().currentActor();
    }

    private ActorContext context() {
        return ActorAccess.context(this);
    }

    // ---- Logger

    @Override
    public Uuid log(String text) {
        return context().actorLog().developerLogger().green(text);
    }

    @Override
    public Uuid logBug(Throwable t) {
        return context().logBug(t);
    }

    @Override
    public Uuid logAdminRecord(LogRecord.Severity severity, String message, String details) {
        Log log = context().actorLog().applicationLogger();
        String text = message + ", details: " + details;
        return switch (severity) {
            case RED_FLAG -> log.red(text);
            case YELLOW_FLAG -> log.yellow(text);
            default -> log.green(text);
        };
    }

    // ---- running work

    /** Runs r later on this actor, outside any transaction. Callable from any thread. */
    public void postRunnable(Runnable r) {
        context().postRunnable(r);
    }

    /** Runs task on this actor every intervalMillis. */
    @Override
    public TimerId schedulePeriodicTask(long intervalMillis, Runnable task) {
        return context().schedulePeriodicTask(intervalMillis, task);
    }

    /** Runs task on this actor once, after delayMillis. */
    @Override
    public TimerId runAfter(long delayMillis, Runnable task) {
        return context().runAfter(delayMillis, task);
    }

    @Override
    public void abortScheduledTask(@Nullable TimerId id) {
        if (id != null) {
            context().abortScheduledTask(id);
        }
    }

    /** Publishes an event of this actor to its listeners. */
    protected <T> void fireEvent(String eventId, T value, IoBiConsumer<? super T, EventValueWriter> valueWriter) {
        context().publishEvent(eventId, value, valueWriter);
    }

    // ---- promises

    public Promise<Void> okVoid() {
        return Promise.okVoid();
    }

    public <T> Promise<T> promiseOk(T value) {
        return Promise.of(value);
    }

    public <T> Promise<T> promiseFailed(Failure failure) {
        return Promise.failed(failure);
    }

    /** A pending promise that fails with SHUTDOWN if it is still open when this actor stops. */
    public <T> PendingPromise<T> promisePending() {
        PendingPromise<T> promise = Promise.pending();
        ActorAccess.registerPendingPromise(this, promise);
        return promise;
    }

    @SuppressWarnings("unchecked")
    public Promise<List<Object>> promiseOfAll(Promise<?>... promises) {
        return Promise.ofAll(Arrays.asList((Promise<Object>[]) promises));
    }

    public <T> Promise<List<T>> promiseOfAll(Iterable<? extends Promise<T>> promises) {
        return Promise.ofAll(promises);
    }

    // ---- lifecycle, called by the stage through ActorAccess

    /** Registers the operations of this actor's API with the context. */
    protected Promise<?> loadOperations(ActorApiContext context) {
        return Promise.okVoid();
    }

    protected Promise<Void> afterStart() {
        return Promise.okVoid();
    }

    protected Promise<Void> beforeStop() {
        return Promise.okVoid();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + name + "' (" + address + ")";
    }
}
