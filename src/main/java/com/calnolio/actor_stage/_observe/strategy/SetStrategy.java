/*
 * Adapts an unordered set to the generic observe flow. createObject returns an empty WSet,
 * readInitialData decodes a SetChangeEventReplication with the element reader, and
 * initializeObject restores and applies it. Subsequent replications reuse restoreEvent and
 * applyEvent on the same WSet.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.collection.set.SetChangeEventReplication;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class SetStrategy<E> implements ObserveStrategy<
        RSet<E>,
        WSet<E>,
        SetChangeEventReplication<E>,
        SetChangeEventReplication<E>,
        SetChangeEvent<E>> {

    /**
     * Element decoder for set replications; only used inside readInitialData.
     */
    private final GenericReader<E> elementReader;

    public SetStrategy(@NotNull final GenericReader<E> elementReader) {
        this.elementReader = elementReader;
    }

    @Override
    @NotNull
    public WSet<E> createObject() {
        return WSet.of();
    }

    @Override
    @NotNull
    public SetChangeEventReplication<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(SetChangeEventReplication.class, elementReader);
    }

    @Override
    public void initializeObject(@NotNull final SetChangeEventReplication<E> replication,
                                 @NotNull final WSet<E> collection) {
        // The initial replication becomes a SetChangeEvent resolved against the empty set, then
        // applied like a later change.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final SetChangeEvent<E> event, @NotNull final WSet<E> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public SetChangeEvent<E> restoreEvent(@NotNull final SetChangeEventReplication<E> replication,
                                          @NotNull final WSet<E> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public RSet<E> getObservable(@NotNull WSet<E> collection) {
        // The set is handed out directly as its own read view.
        return collection;
    }
}
