/*
 * Adapts a key/value map to the generic observe flow. An empty WMap comes from createObject,
 * readInitialData decodes a MapChangeEventReplication with separate key and value readers, and
 * initializeObject restores it into a MapChangeEvent and applies it to that map. Later
 * replications follow the same restore-then-apply steps on the same WMap.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.map.MapChangeEvent;
import com.calnolio.base.collection.map.MapChangeEventReplication;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class MapStrategy<K, V> implements ObserveStrategy<
        RMap<K, V>,
        WMap<K, V>,
        MapChangeEventReplication<K, V>,
        MapChangeEventReplication<K, V>,
        MapChangeEvent<K, V>> {

    /**
     * Key and value decoders; readBeamable receives them in key, value order.
     */
    private final GenericReader<K> keyReader;
    private final GenericReader<V> valueReader;

    public MapStrategy(@NotNull final GenericReader<K> keyReader, @NotNull final GenericReader<V> valueReader) {
        this.keyReader = keyReader;
        this.valueReader = valueReader;
    }

    @NotNull
    @Override
    public WMap<K, V> createObject() {
        return WMap.of();
    }

    @Override
    @NotNull
    public MapChangeEventReplication<K, V> readInitialData(@NotNull ReturnValueReader reader) throws IOException {
        return reader.readBeamable(MapChangeEventReplication.class, keyReader, valueReader);
    }

    @Override
    public void initializeObject(@NotNull final MapChangeEventReplication<K, V> replication,
                                 @NotNull final WMap<K, V> collection) {
        // The initial replication is treated as one change to an empty map: restoreEvent resolves
        // it against the map, and applyEvent writes it.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final MapChangeEvent<K, V> event, @NotNull final WMap<K, V> collection) {
        collection.apply(event);
    }

    @Override
    @NotNull
    public MapChangeEvent<K, V> restoreEvent(@NotNull final MapChangeEventReplication<K, V> replication,
                                             @NotNull final WMap<K, V> collection) {
        return replication.restore(collection);
    }

    @Override
    @NotNull
    public RMap<K, V> getObservable(@NotNull WMap<K, V> collection) {
        // WMap implements RMap, so the map itself is the observable.
        return collection;
    }
}
