// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.ListenableBase;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/** Read side shared by WMap and IMap (iteration runs over a snapshot), and their beamed form: the entries, with a key and a value writer/reader. */
abstract class MapBase<K, V> extends ListenableBase<MapChangeEvent<K, V>> implements RMap<K, V> {
    final LinkedHashMap<K, V> map;

    MapBase(LinkedHashMap<K, V> map) {
        this.map = map;
    }

    MapBase(BeamableObjectReader reader) throws IOException {
        this(reader.position("entries").<LinkedHashMap<K, V>, K, V>readMap(LinkedHashMap::new, Map::put, m -> m,
                reader.param(0), reader.param(1)));
    }

    static void $write(MapBase<?, ?> map, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        writeEntries(map, writer, GenericWriter.param(params, 0), GenericWriter.param(params, 1));
    }

    private static <K, V> void writeEntries(MapBase<K, V> map, ValueWriter writer, GenericWriter<K> keys, GenericWriter<V> values) throws IOException {
        writer.writeMap(map.size(), map.iterator(), keys, values);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V get(K key) {
        if (!map.containsKey(key)) {
            throw new NoSuchElementException("No such key: " + key);
        }
        return map.get(key);
    }

    @Override
    public V getOrNull(K key) {
        return map.get(key);
    }

    @Override
    public ObjectIterable<V> values() {
        return () -> ObjectIterator.of(new ArrayList<>(map.values()).iterator());
    }

    @Override
    public ObjectIterator<Entry<K, V>> iterator() {
        ArrayList<Entry<K, V>> entries = new ArrayList<>(map.size());
        map.forEach((k, v) -> entries.add(new EntryOf<>(k, v)));
        return ObjectIterator.of(entries.iterator());
    }

    @Override
    public void onMapChanged(Consumer<? super MapChangeEvent<K, V>> listener) {
        listen(listener);
    }

    @Override
    public void offMapChanged(Consumer<? super MapChangeEvent<K, V>> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return map.toString();
    }

    record EntryOf<K, V>(K key, V value) implements Entry<K, V> {
    }

    static <K, V> LinkedHashMap<K, V> copy(Iterable<? extends Entry<? extends K, ? extends V>> entries) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>();
        for (Entry<? extends K, ? extends V> e : entries) {
            map.put(e.key(), e.value());
        }
        return map;
    }
}
