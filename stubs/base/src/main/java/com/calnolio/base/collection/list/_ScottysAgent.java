// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the list package's beams (group 101: 1, 3, 5, 10); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 1, 101L << 32 | 3, 101L << 32 | 5, 101L << 32 | 10};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 101) {
            return null;
        }
        switch (ids[1]) {
            case 1:
                return ScottysAgent.register(IByteList.BEAM_INFO, "IByteList").read(IByteList::new).write(IByteList::$write);
            case 3:
                return ScottysAgent.register(IList.BEAM_INFO, "IList").read(IList::new).writeGeneric(IList::$write);
            case 5:
                return ScottysAgent.register(WList.BEAM_INFO, "WList").read(WList::new).writeGeneric(WList::$write);
            case 10:
                return ScottysAgent.register(ListChangeEventReplication.BEAM_INFO, "ListChangeEventReplication")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .read(ListChangeEventReplication::new).writeGeneric(ListChangeEventReplication::$write);
            default:
                return null;
        }
    }
}
