// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The result of asynchronous work. Every callback runs on the run context of the actor that
 * registered it (or on the stage's static executor when no actor was attached), never on the
 * registering thread. A callback that throws fails the derived promise: an ActorRuntimeException
 * with its failure, anything else with Failure.error of the logged bug.
 */
public interface Promise<T> {

    static <T> Promise<T> of(T value) {
        return PromiseImpl.succeeded(value);
    }

    static Promise<Void> okVoid() {
        return PromiseImpl.succeeded(null);
    }

    static <T> Promise<T> failed(Failure failure) {
        return PromiseImpl.failedWith(failure);
    }

    static <T> PendingPromise<T> pending() {
        return new PromiseImpl<>();
    }

    /** Succeeds with the values in input order; fails with the first failure (in input order) once all are done. */
    static <T> Promise<List<T>> ofAll(Iterable<? extends Promise<T>> promises) {
        return PromiseImpl.ofAll(promises);
    }

    /** On success follows the promise fn returns; a failure skips fn and is passed on. */
    <R> Promise<R> thenAwait(Function<? super T, ? extends Promise<R>> fn);

    <R> Promise<R> thenAwait(Supplier<? extends Promise<R>> fn);

    <R> Promise<R> thenMap(Function<? super T, ? extends R> fn);

    /** On failure follows the promise fn returns; success is passed on. */
    Promise<T> catchThenAwait(Function<? super Failure, ? extends Promise<T>> fn);

    /** Consumes a failure (the result then succeeds with null); success is passed on. */
    Promise<T> catchThenDontWait(Consumer<? super Failure> fn);

    /** Consumes the outcome; the result completes after the handler ran (a handled failure gives null). */
    Promise<T> thenDontWait(Consumer<? super T> ok, Consumer<? super Failure> fail);

    Promise<T> thenDontWait(Runnable ok, Consumer<? super Failure> fail);

    /** Runs r on success and failure alike and keeps the outcome. */
    Promise<T> always(Runnable r);

    /** withTimeout with a default of 30 seconds. */
    Promise<T> withTimeout();

    /** Fails with BasicReason.TIMEOUT unless this promise completes within the given time. */
    Promise<T> withTimeout(long millis);

    Promise<Void> asVoid();

    /** Marks the promise as kept for later or repeated use (no effect here). */
    Promise<T> save();

    /** A debug label (no effect here). */
    Promise<T> comment(String text);

    Promise<T> comment(Class<?> usageClass, String usageName, @Nullable String hint, int invisibleStackFrames);
}
