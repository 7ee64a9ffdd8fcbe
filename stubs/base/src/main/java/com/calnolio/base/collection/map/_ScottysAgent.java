// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.map;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the map package's beams (group 101: 2, 6, 12); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 2, 101L << 32 | 6, 101L << 32 | 12};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 101) {
            return null;
        }
        switch (ids[1]) {
            case 2:
                return ScottysAgent.register(IMap.BEAM_INFO, "IMap").read(IMap::new).writeGeneric(IMap::$write);
            case 6:
                return ScottysAgent.register(WMap.BEAM_INFO, "WMap").read(WMap::new).writeGeneric(WMap::$write);
            case 12:
                return ScottysAgent.register(MapChangeEventReplication.BEAM_INFO, "MapChangeEventReplication")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .read(MapChangeEventReplication::new).writeGeneric(MapChangeEventReplication::$write);
            default:
                return null;
        }
    }
}
