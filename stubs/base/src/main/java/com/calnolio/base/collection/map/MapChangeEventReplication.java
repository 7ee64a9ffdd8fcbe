// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.LinkedHashMap;

/** Snapshot of a map change: removed keys (all: every key) and put entries. */
public final class MapChangeEventReplication<K, V> extends FacelessBeamableValue implements ChangeEventReplication {
    public static final BeamInfo<MapChangeEventReplication> BEAM_INFO = BeamInfo.of(MapChangeEventReplication.class, 101, 12);

    private final boolean all;
    private final IList<K> removedKeys;
    private final IMap<K, V> entries;
    private final int revision;

    MapChangeEventReplication(boolean all, IList<K> removedKeys, IMap<K, V> entries, int revision) {
        this.all = all;
        this.removedKeys = removedKeys;
        this.entries = entries;
        this.revision = revision;
    }

    /** The event on context: the removed values are taken from context's current content. */
    public MapChangeEvent<K, V> restore(RMap<K, V> context) {
        LinkedHashMap<K, V> old = new LinkedHashMap<>();
        if (all) {
            context.forEach(e -> old.put(e.key(), e.value()));
        } else {
            removedKeys.forEach(k -> {
                if (context.containsKey(k)) {
                    old.put(k, context.get(k));
                }
            });
        }
        return new MapEvent<>(context, context.revision(), revision, new IMap<>(old), entries, all);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    protected MapChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader in = reader.position("all");
        all = in.readBoolean();
        revision = in.readInt();
        removedKeys = in.readBeamable(IList.class, reader.param(0));
        entries = in.readBeamable(IMap.class, reader.param(0), reader.param(1));
    }

    protected static void $write(MapChangeEventReplication<?, ?> x, ValueWriter out, GenericWriter<?>[] params) throws IOException {
        out.writeBoolean(x.all).writeInt(x.revision).writeBeamable(x.removedKeys, GenericWriter.param(params, 0))
                .writeBeamable(x.entries, params);
    }
}
