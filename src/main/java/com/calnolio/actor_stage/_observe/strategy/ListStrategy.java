/*
 * Adapts an ordered list to the generic observe flow. createObject gives an empty WList,
 * readInitialData decodes a ListChangeEventReplication using the element reader, and
 * initializeObject restores and applies it. Every later replication goes through restoreEvent and
 * then applyEvent on that same WList.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.list.ListChangeEvent;
import com.calnolio.base.collection.list.ListChangeEventReplication;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ListStrategy<E> implements ObserveStrategy<
        RList<E>,
        WList<E>,
        ListChangeEventReplication<E>,
        ListChangeEventReplication<E>,
        ListChangeEvent<E>> {

    /**
     * Reads each list element while decoding a replication; passed straight to readBeamable.
     */
    private final GenericReader<E> elementReader;

    public ListStrategy(@NotNull final GenericReader<E> elementReader) {
        this.elementReader = elementReader;
    }

    @Override
    @NotNull
    public WList<E> createObject() {
        return WList.of();
    }

    @Override
    @NotNull
    public ListChangeEventReplication<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(ListChangeEventReplication.class, elementReader);
    }

    @Override
    public void initializeObject(@NotNull final ListChangeEventReplication<E> replication,
                                 @NotNull final WList<E> collection) {
        // Restoring first lets the replication build its event relative to the list's current
        // contents, which are empty at this point, and the event is then applied like any later
        // change.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final ListChangeEvent<E> event, @NotNull final WList<E> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public ListChangeEvent<E> restoreEvent(@NotNull final ListChangeEventReplication<E> replication,
                                           @NotNull final WList<E> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public RList<E> getObservable(@NotNull WList<E> collection) {
        // The list doubles as its own read view, so no copy is made.
        return collection;
    }
}
