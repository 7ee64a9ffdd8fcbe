// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.listset;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the listset package's beam (group 101: 8); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 8};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        return beamId != (101L << 32 | 8) ? null : ScottysAgent.register(WListSet.BEAM_INFO, "WListSet").read(WListSet::new)
                .writeGeneric((set, w, params) -> w.writeSequence(set.size(), set.iterator(), GenericWriter.param(params, 0)));
    }
}
