// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/** Registers the solo package's beams (group 101: 4, 14-19); com.calnolio.base.collection._ScottysAgent delegates here. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[]{101L << 32 | 4, 101L << 32 | 14, 101L << 32 | 15, 101L << 32 | 16, 101L << 32 | 17,
                101L << 32 | 18, 101L << 32 | 19};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 101) {
            return null;
        }
        switch (ids[1]) {
            case 4:
                return ScottysAgent.register(IOptional.BEAM_INFO, "IOptional").read(IOptional::new).writeGeneric(IOptional::$write);
            case 14:
                return solo(IntChangeEventReplication.BEAM_INFO, "IntChangeEventReplication", IntChangeEventReplication::new, false);
            case 15:
                return solo(LongChangeEventReplication.BEAM_INFO, "LongChangeEventReplication", LongChangeEventReplication::new, false);
            case 16:
                return solo(DoubleChangeEventReplication.BEAM_INFO, "DoubleChangeEventReplication", DoubleChangeEventReplication::new, false);
            case 17:
                return solo(BooleanChangeEventReplication.BEAM_INFO, "BooleanChangeEventReplication", BooleanChangeEventReplication::new, false);
            case 18:
                return solo(ObjectChangeEventReplication.BEAM_INFO, "ObjectChangeEventReplication", ObjectChangeEventReplication::new, true);
            case 19:
                return solo(OptionalChangeEventReplication.BEAM_INFO, "OptionalChangeEventReplication", OptionalChangeEventReplication::new, true);
            default:
                return null;
        }
    }

    /** generic: the value goes through the first parameter writer/reader, else through writeAny/readAny. */
    private static <X> BeamableDef<X> solo(BeamInfo<X> info, String name, IoFunction<BeamableObjectReader, X> reader, boolean generic) {
        return ScottysAgent.register(info, name).superClass(FacelessBeamableValue.BEAM_INFO.beamId()).read(reader)
                .writeGeneric((x, w, params) -> SoloReplication.write((SoloReplication<?>) x, w, generic ? params : null));
    }
}
