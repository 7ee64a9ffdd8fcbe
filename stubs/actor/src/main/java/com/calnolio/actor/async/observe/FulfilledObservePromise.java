// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async.observe;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async._stageintegration.AbstractDelegatingPromise;
import com.calnolio.actor.async._stageintegration.InternalPromise;
import com.calnolio.actor.binding.State;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.WObject;

import org.jetbrains.annotations.Nullable;

/** ObservePromise.of: a local collection, synchronised from the start; it never fails. */
final class FulfilledObservePromise<T> extends AbstractDelegatingPromise<T> implements ObservePromise<T> {

    private final T collection;
    private final Promise<T> promise;
    private final WObject<State> state = WObject.of(State.SYNCHRONIZED);

    FulfilledObservePromise(T collection) {
        this.collection = collection;
        this.promise = Promise.of(collection);
    }

    @Override
    public T value() {
        return collection;
    }

    @Override
    public ObservePromise<T> errorHandler(ObserveErrorHandler handler) {
        return this;
    }

    @Override
    public State state() {
        return state.get();
    }

    @Override
    public RObject<State> stateAsSolo() {
        return state;
    }

    @Override
    public ObservePromise<T> save() {
        super.save();
        return this;
    }

    @Override
    public ObservePromise<T> comment(String text) {
        super.comment(text);
        return this;
    }

    @Override
    public ObservePromise<T> comment(Class<?> usageClass, String usageName, @Nullable String hint, int invisibleStackFrames) {
        super.comment(usageClass, usageName, hint, invisibleStackFrames);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <P extends Promise<T> & InternalPromise<T>> P internalPromise() {
        return (P) promise;
    }
}
