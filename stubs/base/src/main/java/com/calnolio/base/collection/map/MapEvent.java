// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.list.IList;

/** The event of WMap; all: the whole old content is removed (a full-state event). */
record MapEvent<K, V>(RMap<K, V> source, int oldRevision, int newRevision, IMap<K, V> oldEntries,
                      IMap<K, V> newEntries, boolean all) implements MapChangeEvent<K, V> {
    @Override
    public MapChangeEventReplication<K, V> replicate() {
        return new MapChangeEventReplication<>(all, all ? IList.of() : IList.ofAll(oldEntries.map.keySet()), newEntries, newRevision);
    }
}
