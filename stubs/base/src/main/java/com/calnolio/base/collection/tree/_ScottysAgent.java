// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the tree package's beam (group 101: 13); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 13};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        return beamId != (101L << 32 | 13) ? null
                : ScottysAgent.register(TreeChangeEventReplication.BEAM_INFO, "TreeChangeEventReplication")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .read(TreeChangeEventReplication::new).writeGeneric(TreeChangeEventReplication::$write);
    }
}
