/*
 * Holds one observed value inside a WOptional that starts empty. Unlike the other strategies, the
 * initial data is not a replication: readInitialData decodes a bare value and wraps it in a
 * WObject, and initializeObject places that WObject into the holder. Change events are then
 * restored and applied against the inner WObject, so initializeObject has to run before
 * restoreEvent or applyEvent.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.solo.ObjectChangeEvent;
import com.calnolio.base.collection.solo.ObjectChangeEventReplication;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.WObject;
import com.calnolio.base.collection.solo.WOptional;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ObjectStrategy<E> implements ObserveStrategy<
        RObject<E>,
        WOptional<WObject<E>>,
        WObject<E>,
        ObjectChangeEventReplication<E>,
        ObjectChangeEvent<E>> {

    /**
     * Decodes the single value read as initial data.
     */
    private final GenericReader<E> valueReader;

    public ObjectStrategy(@NotNull final GenericReader<E> valueReader) {
        this.valueReader = valueReader;
    }

    @NotNull
    @Override
    public WOptional<WObject<E>> createObject() {
        return WOptional.of();
    }

    @Override
    @NotNull
    public WObject<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return WObject.of(valueReader.read(reader));
    }

    @Override
    public void initializeObject(@NotNull final WObject<E> initialData,
                                 @NotNull final WOptional<WObject<E>> collection) {
        // Stores the wrapper itself rather than applying an event, so later events mutate this
        // same WObject.
        collection.set(initialData);
    }

    @Override
    public void applyEvent(@NotNull final ObjectChangeEvent<E> event,
                           @NotNull final WOptional<WObject<E>> collection) {
        // Events target the inner WObject, not the optional holder; get() assumes initializeObject
        // has already filled it.
        collection.get().apply(event);
    }

    @Override
    @NotNull
    public ObjectChangeEvent<E> restoreEvent(@NotNull final ObjectChangeEventReplication<E> replication,
                                             @NotNull final WOptional<WObject<E>> collection) {
        return replication.restore(collection.get());
    }

    @Override
    @Nullable
    public RObject<E> getObservable(@NotNull WOptional<WObject<E>> collection) {
        // Returns null until initializeObject has set a value, which the nullable contract of
        // getObservable allows.
        return collection.getOrNull();
    }
}
