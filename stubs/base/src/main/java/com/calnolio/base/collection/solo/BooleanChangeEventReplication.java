// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of a boolean change: the new value and revision. */
public final class BooleanChangeEventReplication extends SoloReplication<Boolean> {
    public static final BeamInfo<BooleanChangeEventReplication> BEAM_INFO = BeamInfo.of(BooleanChangeEventReplication.class, 101, 17);

    BooleanChangeEventReplication(boolean value, int revision) {
        super(value, revision);
    }

    public BooleanChangeEvent restore(RBoolean context) {
        return new SoloEvents.BooleanEvent(context, context.revision(), revision, context.isTrue(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected BooleanChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, false);
    }
}
