// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the set package's beams (group 101: 7, 11); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 7, 101L << 32 | 11};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        if (beamId == (101L << 32 | 7)) {
            return ScottysAgent.register(WSet.BEAM_INFO, "WSet").read(WSet::new).writeGeneric(WSet::$write);
        }
        return beamId != (101L << 32 | 11) ? null
                : ScottysAgent.register(SetChangeEventReplication.BEAM_INFO, "SetChangeEventReplication")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .read(SetChangeEventReplication::new).writeGeneric(SetChangeEventReplication::$write);
    }
}
