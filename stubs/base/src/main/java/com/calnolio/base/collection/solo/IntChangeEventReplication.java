// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of a int change: the new value and revision. */
public final class IntChangeEventReplication extends SoloReplication<Integer> {
    public static final BeamInfo<IntChangeEventReplication> BEAM_INFO = BeamInfo.of(IntChangeEventReplication.class, 101, 14);

    IntChangeEventReplication(int value, int revision) {
        super(value, revision);
    }

    public IntChangeEvent restore(RInt context) {
        return new SoloEvents.IntEvent(context, context.revision(), revision, context.get(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected IntChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, false);
    }
}
