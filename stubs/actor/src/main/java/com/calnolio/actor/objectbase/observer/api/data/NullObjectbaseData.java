// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

/**
 * The value is null.
 */
public final class NullObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<NullObjectbaseData> BEAM_INFO = BeamInfo.of(NullObjectbaseData.class, 201, 7);

    public NullObjectbaseData() {
    }

    NullObjectbaseData(BeamableObjectReader reader) {
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NullObjectbaseData;
    }

    @Override
    public int hashCode() {
        return 7;
    }

    @Override
    public String toString() {
        return "NullObjectbaseData";
    }
}
