/*
 * Adapts a tree to the generic observe flow. createObject supplies an empty WTree, readInitialData
 * decodes a TreeChangeEventReplication with the element reader, and initializeObject restores it
 * into a TreeChangeEvent and applies it. The same restore-then-apply pair handles each later
 * replication on that WTree.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.TreeChangeEvent;
import com.calnolio.base.collection.tree.TreeChangeEventReplication;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class TreeStrategy<E> implements ObserveStrategy<
        RTree<E>,
        WTree<E>,
        TreeChangeEventReplication<E>,
        TreeChangeEventReplication<E>,
        TreeChangeEvent<E>> {

    /**
     * Decodes the node elements carried in tree replications.
     */
    private final GenericReader<E> elementReader;

    public TreeStrategy(@NotNull final GenericReader<E> elementReader) {
        this.elementReader = elementReader;
    }

    @Override
    @NotNull
    public WTree<E> createObject() {
        return WTree.of();
    }

    @Override
    @NotNull
    public TreeChangeEventReplication<E> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(TreeChangeEventReplication.class, elementReader);
    }

    @Override
    public void initializeObject(@NotNull final TreeChangeEventReplication<E> replication,
                                 @NotNull final WTree<E> collection) {
        // Restoring against the still-empty tree and applying the result builds the initial
        // structure through the ordinary change path.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final TreeChangeEvent<E> event, @NotNull final WTree<E> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public TreeChangeEvent<E> restoreEvent(@NotNull final TreeChangeEventReplication<E> replication,
                                           @NotNull final WTree<E> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public RTree<E> getObservable(@NotNull WTree<E> collection) {
        // WTree implements RTree, so the tree itself is returned with no wrapper.
        return collection;
    }
}
