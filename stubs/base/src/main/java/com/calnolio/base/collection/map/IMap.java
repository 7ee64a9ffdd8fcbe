// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;
import java.util.LinkedHashMap;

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
        super(reader);
    }
}
