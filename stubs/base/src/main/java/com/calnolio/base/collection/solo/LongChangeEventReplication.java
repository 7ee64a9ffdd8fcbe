// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of a long change: the new value and revision. */
public final class LongChangeEventReplication extends SoloReplication<Long> {
    public static final BeamInfo<LongChangeEventReplication> BEAM_INFO = BeamInfo.of(LongChangeEventReplication.class, 101, 15);

    LongChangeEventReplication(long value, int revision) {
        super(value, revision);
    }

    public LongChangeEvent restore(RLong context) {
        return new SoloEvents.LongEvent(context, context.revision(), revision, context.get(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected LongChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, false);
    }
}
