// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable map, equal by content; beamed with a key and a value writer/reader. */
public final class IMap<K, V> extends MapBase<K, V> implements Beamable {
    public static final BeamInfo<IMap> BEAM_INFO = BeamInfo.of(IMap.class, 101, 2);

    IMap(LinkedHashMap<K, V> map) {
        super(map);
    }

    public static <K, V> IMap<K, V> ofAll(Iterable<? extends Entry<? extends K, ? extends V>> entries) {
        return new IMap<>(copy(entries));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IMap && map.equals(((IMap<?, ?>) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected IMap(BeamableObjectReader reader) throws IOException {
        this(reader.position("entries").<LinkedHashMap<K, V>, K, V>readMap(LinkedHashMap::new, Map::put, m -> m,
                reader.param(0), reader.param(1)));
    }

    protected static void $write(IMap<?, ?> map, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        writeEntries(map, writer, GenericWriter.param(params, 0), GenericWriter.param(params, 1));
    }

    private static <K, V> void writeEntries(IMap<K, V> map, ValueWriter writer, GenericWriter<K> keys, GenericWriter<V> values) throws IOException {
        writer.writeMap(map.size(), map.iterator(), keys, values);
    }
}
