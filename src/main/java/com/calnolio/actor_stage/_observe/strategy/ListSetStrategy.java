/*
 * Adapts a list-set to the generic observe flow. createObject yields an empty WListSet,
 * readInitialData decodes a ListChangeEventReplication with the element reader, and
 * initializeObject restores that replication into a ListChangeEvent and applies it. Later
 * replications take the same restoreEvent then applyEvent path against the same WListSet, so the
 * instance from createObject is the one every later call must receive.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.list.ListChangeEvent;
import com.calnolio.base.collection.list.ListChangeEventReplication;
import com.calnolio.base.collection.listset.RListSet;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ListSetStrategy<E> implements ObserveStrategy<
        RListSet<E>,
        WListSet<E>,
        ListChangeEventReplication<E>,
        ListChangeEventReplication<E>,
        ListChangeEvent<E>> {

    /**
     * Element decoder handed to readBeamable; it is the only per-type input this strategy needs.
     */
    private final GenericReader<E> elementReader;

    public ListSetStrategy(@NotNull final GenericReader<E> elementReader) {
        this.elementReader = elementReader;
    }

    @Override
    @NotNull
    public WListSet<E> createObject() {
        return WListSet.of();
    }

    @Override
    @NotNull
    public ListChangeEventReplication<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(ListChangeEventReplication.class, elementReader);
    }

    @Override
    public void initializeObject(@NotNull final ListChangeEventReplication<E> replication,
                                 @NotNull final WListSet<E> collection) {
        // The initial snapshot uses the same replication type as later changes, so restoring it
        // against the still-empty set and applying it fills the set without a separate load path.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final ListChangeEvent<E> event, @NotNull final WListSet<E> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public ListChangeEvent<E> restoreEvent(@NotNull final ListChangeEventReplication<E> replication,
                                           @NotNull final WListSet<E> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public RListSet<E> getObservable(@NotNull WListSet<E> collection) {
        // WListSet is already an RListSet, so the write object is returned as the read view with
        // no wrapper, and observers see each later apply.
        return collection;
    }
}
