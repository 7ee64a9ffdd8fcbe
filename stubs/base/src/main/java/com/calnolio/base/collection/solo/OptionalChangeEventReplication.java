// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of an optional change: the new value (null: empty) and revision. */
public final class OptionalChangeEventReplication<T> extends SoloReplication<T> {
    public static final BeamInfo<OptionalChangeEventReplication> BEAM_INFO = BeamInfo.of(OptionalChangeEventReplication.class, 101, 19);

    OptionalChangeEventReplication(T value, int revision) {
        super(value, revision);
    }

    public OptionalChangeEvent<T> restore(ROptional<T> context) {
        return new SoloEvents.OptionalEvent<>(context, context.revision(), revision, context.getOrNull(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected OptionalChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, true);
    }
}
