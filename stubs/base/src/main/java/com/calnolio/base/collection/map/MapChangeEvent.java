// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.ChangeEvent;

/** The keys of oldEntries were removed (with these values), then newEntries were put. */
public interface MapChangeEvent<K, V> extends ChangeEvent<RMap<K, V>, MapChangeEventReplication<K, V>> {
    RMap<K, V> oldEntries();

    RMap<K, V> newEntries();

    /** An event that replaces a copy's whole content by source's (revision: source's). */
    static <K, V> MapChangeEvent<K, V> fullState(RMap<K, V> source, int knownRevision) {
        return new MapEvent<>(source, knownRevision, source.revision(), new IMap<>(new java.util.LinkedHashMap<>()),
                IMap.ofAll(source), true);
    }
}
