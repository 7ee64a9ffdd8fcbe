package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor._stageintegration.Tracer;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor_stage._internal.ExecutionContext;
import com.calnolio.base.collection.solo.WOptional;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Blocking helpers that wait on a Promise. They refuse to run on a Vert.x event loop thread.
 */
@EnhancedBySuperJava
public final class PromiseUtil {

    private PromiseUtil() { }

    /**
     * Runs the task on the calling thread, so the callable runs before execute() returns.
     */
    @NotNull
    private static final Executor directExecutor = Runnable::run;

    /**
     * Blocks the current thread until the operation is completed. This method should only be used very carefully.
     * In general it is recommended to use the non-blocking promise instead.
     *
     * @throws InterruptedException If the current thread gets interrupted while waiting for the promise
     *              completion.
     */
    public static <R> R block(@NotNull Promise<R> promise) throws InterruptedException {
        // The callable only hands back an existing promise, so the direct executor costs nothing.
        return block(directExecutor, () -> promise);
    }

    /**
     * Blocks the current thread until the operation is completed or the timeout is reached.
     * This method should only be used very carefully.
     * In general it is recommended to use the non-blocking promise instead.
     *
     * @throws InterruptedException If the current thread gets interrupted while waiting for the promise
     *              completion.
     * @throws TimeoutException If the operation times out while blocking the current thread.
     */
    public static <R> R block(long timeout, @NotNull TimeUnit unit,
                              @NotNull Promise<R> promise) throws InterruptedException, TimeoutException {
        return block(directExecutor, timeout, unit, () -> promise);
    }

    /**
     * Executes the callable using the given {@code executor} and waits until the produced promise from the callable
     * gets either succeeded or failed.
     * Also blocks the current thread until the operation is completed. This method should only be used very carefully.
     * In general it is recommended to use the non-blocking promise instead.
     * <br>
     * Note that this blocks the event loop thread so this method should never be invoked from the event loop. In
     * addition, if the invoking thread corresponds to an actor all operations of that actor are blocked until the
     * returned promise is finished.
     *
     * @param executor The executor that will execution the provided callable.
     * @param callable The callable that will produce a promise which gets blocked on.
     * @return The result of this callable, if the promise succeeded.
     * @throws IllegalStateException Thrown if called from an event loop thread, since blocking it could cause a
     *              deadlock.
     * @throws ActorRuntimeException If the promise failed and an appropriate {@link Failure} is provided.
     * @throws InterruptedException If the current thread gets interrupted while waiting for the promise completion.
     */
    public static <R> R block(@NotNull Executor executor,
                              @NotNull AsyncCallable<R> callable) throws InterruptedException {
        return blockOn(executor, callable, CountDownLatch::await);
    }

    /**
     * Executes the callable using the given {@code executor} and waits until the produced promise from the callable
     * gets either succeeded or failed or if the given {@code timeout} exceeds. Also blocks the current thread until
     * the operation is completed or timed out. This method should only be used very carefully.
     * In general it is recommended to use the non-blocking promise instead.
     * <br>
     * Note that this blocks the event loop thread so this method should never be invoked from the event loop. In
     * addition, if the invoking thread corresponds to an actor all operations of that actor are blocked until the
     * returned promise is finished.
     *
     * @param executor The executor that will execution the provided callable.
     * @param timeout The maximum time to wait until the returned promise is resolved.
     * @param unit The time unit of {@code timeout}.
     * @param callable The callable that will produce a promise which gets blocked on.
     * @return The result of this callable, if the promise succeeded.
     * @throws IllegalStateException Thrown if called from an event loop thread, since blocking it could cause a
     *              deadlock.
     * @throws ActorRuntimeException If the promise failed and an appropriate {@link Failure} is provided.
     * @throws InterruptedException If the current thread gets interrupted while waiting for the promise completion.
     * @throws TimeoutException If the operation times out while blocking the current thread.
     */
    public static <R> R block(@NotNull Executor executor, long timeout, @NotNull TimeUnit unit,
                              @NotNull AsyncCallable<R> callable) throws InterruptedException, TimeoutException {
        return blockOn(executor, callable, latch -> {
            // await returns false when the time runs out. The promise is not cancelled and may
            // still complete later.
            if (!latch.await(timeout, unit)) {
                throw new TimeoutException();
            }
        });
    }

    /**
     * Shared by the timed and untimed variants. Only the awaiter differs, and its checked
     * exception type E flows through.
     */
    private static <R, E extends Throwable> R blockOn(@NotNull Executor executor, @NotNull AsyncCallable<R> callable,
                                                      @NotNull LatchAwaiter<E> awaiter) throws InterruptedException, E {
        // This check comes first so nothing is submitted to the executor when the call is about to
        // be rejected.
        if (Context.isOnEventLoopThread()) {
            Actor actor = ExecutionContext.isActorAttached() ? ExecutionContext.currentActor() : null;
            // The description covers the case where an event loop thread has no actor attached.
            String actorDescription = actor == null ? "unknown actor" : "actor: " + actor.name() + ", address: " + actor.actorAddress();
            throw new IllegalStateException(String.format("Called from event loop thread: %s (%s). " +
                    "Blocking the event loop can easily cause unpredictable deadlocks", Thread.currentThread().getName(),
                    actorDescription));
        }

        // The holders are read only after await, and CountDownLatch makes the writes before
        // countDown visible here.
        CountDownLatch latch = new CountDownLatch(1);
        WOptional<R> resultHolder = WOptional.of();
        WOptional<Failure> errorHolder = WOptional.of();

        executor.execute(() -> {
            try {
                // always() counts down on both success and failure. Without it a failed promise
                // would leave the untimed variant waiting forever.
                callable.call().thenDontWait(resultHolder::set, errorHolder::set).always(latch::countDown);
            } catch (ActorRuntimeException e) {
                // A synchronous throw from the callable must also count down, because no promise
                // exists to do it.
                errorHolder.set(e.failure());
                latch.countDown();
            } catch (Throwable t) {
                // Unexpected throwables are logged and turned into Failure.error with the log
                // entry's id. The actor's log is used when an actor is attached, else the
                // stage-wide one.
                Uuid uuid;
                if (ExecutionContext.isActorAttached()) {
                    uuid = ExecutionContext.currentActor().logBug(t);
                } else {
                    uuid = StageAccess.stageAccess().staticLogException(t);
                }
                errorHolder.set(Failure.error(uuid));
                latch.countDown();
            }
        });

        // The event loop check runs before this wait, which may block this thread for the full
        // timeout or indefinitely.
        awaiter.await(latch);

        // Failure is checked first. A success with a null value, as for Void, returns null.
        if (errorHolder.isPresent()) {
            ActorRuntimeException ex = new ActorRuntimeException(errorHolder.get());
            Tracer.enhanceThrowable(ex);
            throw ex;
        } else {
            return resultHolder.getOrNull();
        }
    }

    @FunctionalInterface
    @EnhancedBySuperJava
    public interface AsyncCallable<R> {

        @NotNull
        Promise<R> call();
    }

    /**
     * Lets the checked exception of the timed wait (TimeoutException) pass through blockOn's
     * signature.
     */
    @FunctionalInterface
    @EnhancedBySuperJava
    private interface LatchAwaiter<E extends Throwable> {

        void await(@NotNull CountDownLatch latch) throws InterruptedException, E;
    }
}
