// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.sugar.DuplicateElementException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/** Writable map (insertion order); every change fires a MapChangeEvent (oldEntries removed, then newEntries put). Beamed like IMap. */
public final class WMap<K, V> extends MapBase<K, V> implements BeamableObject {
    public static final BeamInfo<WMap> BEAM_INFO = BeamInfo.of(WMap.class, 101, 6);

    private WMap() {
        super(new LinkedHashMap<>());
    }

    WMap(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    public static <K, V> WMap<K, V> of() {
        return new WMap<>();
    }

    /** @throws DuplicateElementException if the key is present */
    public void inject(K key, V value) {
        if (map.containsKey(key)) {
            throw new DuplicateElementException("Key already present: " + key);
        }
        LinkedHashMap<K, V> put = new LinkedHashMap<>();
        put.put(key, value);
        update(List.of(), put, LOCAL);
    }

    /** Removes the key; an absent key is ignored. */
    public void extract(K key) {
        absentReturningValue(key);
    }

    public void absent(K key) {
        absentReturningValue(key);
    }

    public V absentReturningValue(K key) {
        V value = map.get(key);
        update(map.containsKey(key) ? List.of(key) : List.of(), new LinkedHashMap<>(), LOCAL);
        return value;
    }

    public void clear() {
        update(map.keySet(), new LinkedHashMap<>(), LOCAL);
    }

    public void apply(MapChangeEvent<K, V> event) {
        List<K> keys = new ArrayList<>();
        event.oldEntries().forEach(e -> keys.add(e.key()));
        update(keys, copy(event.newEntries()), event.newRevision());
    }

    private void update(Collection<K> removeKeys, LinkedHashMap<K, V> put, int newRevision) {
        LinkedHashMap<K, V> removed = new LinkedHashMap<>();
        for (K key : new ArrayList<>(removeKeys)) {
            if (map.containsKey(key)) {
                removed.put(key, map.remove(key));
            }
        }
        map.putAll(put);
        if (removed.isEmpty() && put.isEmpty()) {
            catchUp(newRevision);
        } else {
            changed(newRevision, (o, n) -> new MapEvent<>(this, o, n, new IMap<>(removed), new IMap<>(put), false));
        }
    }
}
