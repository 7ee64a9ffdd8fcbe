// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async.observe;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.binding.State;
import com.calnolio.base.collection.solo.RObject;

import org.jetbrains.annotations.Nullable;

/** A promise of an observed collection that stays synchronised with its source. */
public interface ObservePromise<T> extends Promise<T> {

    /** An already fulfilled, synchronised observe of a local collection. */
    static <T> ObservePromise<T> of(T collection) {
        return new FulfilledObservePromise<>(collection);
    }

    T value();

    ObservePromise<T> errorHandler(ObserveErrorHandler handler);

    State state();

    RObject<State> stateAsSolo();

    @Override
    ObservePromise<T> save();

    @Override
    ObservePromise<T> comment(String text);

    @Override
    ObservePromise<T> comment(Class<?> usageClass, String usageName, @Nullable String hint, int invisibleStackFrames);
}
