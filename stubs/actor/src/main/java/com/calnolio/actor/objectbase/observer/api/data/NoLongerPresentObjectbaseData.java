// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

/**
 * The object asked for is unknown here or has been garbage collected.
 */
public final class NoLongerPresentObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<NoLongerPresentObjectbaseData> BEAM_INFO = BeamInfo.of(NoLongerPresentObjectbaseData.class, 201, 8);

    public NoLongerPresentObjectbaseData() {
    }

    NoLongerPresentObjectbaseData(BeamableObjectReader reader) {
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NoLongerPresentObjectbaseData;
    }

    @Override
    public int hashCode() {
        return 8;
    }

    @Override
    public String toString() {
        return "NoLongerPresentObjectbaseData";
    }
}
