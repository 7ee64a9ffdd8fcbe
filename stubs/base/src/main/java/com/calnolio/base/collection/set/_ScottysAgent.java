// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the set package's beam (group 101: 11); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 11};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        return beamId != (101L << 32 | 11) ? null
                : ScottysAgent.register(SetChangeEventReplication.BEAM_INFO, "SetChangeEventReplication")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .read(SetChangeEventReplication::new).writeGeneric(SetChangeEventReplication::$write);
    }
}
