// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of a double change: the new value and revision. */
public final class DoubleChangeEventReplication extends SoloReplication<Double> {
    public static final BeamInfo<DoubleChangeEventReplication> BEAM_INFO = BeamInfo.of(DoubleChangeEventReplication.class, 101, 16);

    DoubleChangeEventReplication(double value, int revision) {
        super(value, revision);
    }

    public DoubleChangeEvent restore(RDouble context) {
        return new SoloEvents.DoubleEvent(context, context.revision(), revision, context.get(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected DoubleChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, false);
    }
}
