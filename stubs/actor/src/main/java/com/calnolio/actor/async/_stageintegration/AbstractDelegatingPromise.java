// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async._stageintegration;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** A promise that hands every operation to the library promise returned by internalPromise(). */
public abstract class AbstractDelegatingPromise<T> implements Promise<T> {

    protected abstract <P extends Promise<T> & InternalPromise<T>> P internalPromise();

    private Promise<T> inner() {
        return internalPromise();
    }

    @Override
    public <R> Promise<R> thenAwait(Function<? super T, ? extends Promise<R>> fn) {
        return inner().thenAwait(fn);
    }

    @Override
    public <R> Promise<R> thenAwait(Supplier<? extends Promise<R>> fn) {
        return inner().thenAwait(fn);
    }

    @Override
    public <R> Promise<R> thenMap(Function<? super T, ? extends R> fn) {
        return inner().thenMap(fn);
    }

    @Override
    public Promise<T> catchThenAwait(Function<? super Failure, ? extends Promise<T>> fn) {
        return inner().catchThenAwait(fn);
    }

    @Override
    public Promise<T> catchThenDontWait(Consumer<? super Failure> fn) {
        return inner().catchThenDontWait(fn);
    }

    @Override
    public Promise<T> thenDontWait(Consumer<? super T> ok, Consumer<? super Failure> fail) {
        return inner().thenDontWait(ok, fail);
    }

    @Override
    public Promise<T> thenDontWait(Runnable ok, Consumer<? super Failure> fail) {
        return inner().thenDontWait(ok, fail);
    }

    @Override
    public Promise<T> always(Runnable r) {
        return inner().always(r);
    }

    @Override
    public Promise<T> withTimeout() {
        return inner().withTimeout();
    }

    @Override
    public Promise<T> withTimeout(long millis) {
        return inner().withTimeout(millis);
    }

    @Override
    public Promise<Void> asVoid() {
        return inner().asVoid();
    }

    @Override
    public Promise<T> save() {
        inner().save();
        return this;
    }

    @Override
    public Promise<T> comment(String text) {
        inner().comment(text);
        return this;
    }

    @Override
    public Promise<T> comment(Class<?> usageClass, String usageName, @Nullable String hint, int invisibleStackFrames) {
        inner().comment(usageClass, usageName, hint, invisibleStackFrames);
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of " + inner();
    }
}
