// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.misc;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentDeeplyImmutableBeamableValue;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;

/** Registers base's own beamables (group 100): Uuid and the two faceless bases. */
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{100L << 32 | 1, 100L << 32 | 2, 100L << 32 | 3};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 100) return null;
        switch (ids[1]) {
            case 1:
                return ScottysAgent.register(Uuid.BEAM_INFO, "Uuid")
                        .field(0, "mostSignificantBits", Types.LONG)
                        .field(0, "leastSignificantBits", Types.LONG)
                        .read(Uuid::new)
                        .write(Uuid::$write);
            case 2:
                return ScottysAgent.register(FacelessBeamableValue.BEAM_INFO, "FacelessBeamableValue");
            case 3:
                return ScottysAgent.register(PersistentDeeplyImmutableBeamableValue.BEAM_INFO, "PersistentDeeplyImmutableBeamableValue");
            default:
                return null;
        }
    }
}
