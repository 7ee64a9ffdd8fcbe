// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Base of plain beamable values; it adds no bytes of its own. */
public abstract class FacelessBeamableValue implements BeamableObject {
    public static final BeamInfo<FacelessBeamableValue> BEAM_INFO = BeamInfo.ofAbstract(FacelessBeamableValue.class, 100, 2);

    protected FacelessBeamableValue() {
    }

    protected FacelessBeamableValue(BeamableObjectReader reader) throws IOException {
    }
}
