// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;

/** Registers the objectbase beams (group 300): 1 TransactionDetails. */
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[] {(300L << 32) | 1};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 300 || ids[1] != 1) {
            return null;
        }
        return ScottysAgent.register(TransactionDetails.BEAM_INFO, "TransactionDetails")
                .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                .field(0, "serial", Types.LONG)
                .field(0, "name", Types.nullable(Types.STRING))
                .field(0, "write", Types.BOOLEAN)
                .field(0, "startTimeInEpochMillis", Types.LONG)
                .read(TransactionDetails::new)
                .write(TransactionDetails::$write);
    }
}
