// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.function.Consumer;

/** Read view of a map; iterates its entries in insertion order. */
public interface RMap<K, V> extends RCollection, ObjectIterable<RMap.Entry<K, V>> {
    int size();

    boolean containsKey(Object key);

    /** @throws java.util.NoSuchElementException if the key is absent */
    V get(K key);

    V getOrNull(K key);

    ObjectIterable<V> values();

    void onMapChanged(Consumer<? super MapChangeEvent<K, V>> listener);

    void offMapChanged(Consumer<? super MapChangeEvent<K, V>> listener);

    interface Entry<K, V> {
        K key();

        V value();

        static <K, V> Entry<K, V> of(K key, V value) {
            return new MapBase.EntryOf<>(key, value);
        }
    }
}
