// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.sugar.DuplicateElementException;

import java.util.LinkedHashMap;

/** Collects entries for an IMap; a duplicate key is refused. */
public final class IMapBuilder<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    private IMapBuilder() {
    }

    public static <K, V> IMapBuilder<K, V> of() {
        return new IMapBuilder<>();
    }

    /** @throws DuplicateElementException if the key was injected before */
    public void inject(K key, V value) {
        if (map.containsKey(key)) {
            throw new DuplicateElementException("Key already present: " + key);
        }
        map.put(key, value);
    }

    public IMap<K, V> build() {
        return new IMap<>(new LinkedHashMap<>(map));
    }
}
