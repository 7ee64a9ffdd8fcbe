/*
 * Adapts an optional (a value that may be absent) to the generic observe flow. createObject gives
 * an empty WOptional, readInitialData decodes an OptionalChangeEventReplication with the element
 * reader, and initializeObject restores and applies it. Later replications go through restoreEvent
 * and applyEvent on the same WOptional.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.solo.OptionalChangeEvent;
import com.calnolio.base.collection.solo.OptionalChangeEventReplication;
import com.calnolio.base.collection.solo.ROptional;
import com.calnolio.base.collection.solo.WOptional;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class OptionalStrategy<E> implements ObserveStrategy<
        ROptional<E>,
        WOptional<E>,
        OptionalChangeEventReplication<E>,
        OptionalChangeEventReplication<E>,
        OptionalChangeEvent<E>> {

    /**
     * Decodes the contained element when a replication carries one.
     */
    private final GenericReader<E> elementReader;

    public OptionalStrategy(@NotNull final GenericReader<E> elementReader) {
        this.elementReader = elementReader;
    }

    @NotNull
    @Override
    public WOptional<E> createObject() {
        return WOptional.of();
    }

    @Override
    @NotNull
    public OptionalChangeEventReplication<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(OptionalChangeEventReplication.class, elementReader);
    }

    @Override
    public void initializeObject(@NotNull final OptionalChangeEventReplication<E> replication,
                                 @NotNull final WOptional<E> collection) {
        // Restoring against the empty optional and applying the result brings it to the sender's
        // state. If the snapshot holds no value, the optional presumably stays empty, but that
        // depends on the replication.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final OptionalChangeEvent<E> event,
                           @NotNull final WOptional<E> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public OptionalChangeEvent<E> restoreEvent(@NotNull final OptionalChangeEventReplication<E> replication,
                                               @NotNull final WOptional<E> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public ROptional<E> getObservable(@NotNull WOptional<E> collection) {
        // WOptional is its own read view, so the observable is never null here, unlike
        // ObjectStrategy's holder.
        return collection;
    }
}
