// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;

/** Snapshot of an object change: the new value (beamed with the value writer) and revision. */
public final class ObjectChangeEventReplication<T> extends SoloReplication<T> {
    public static final BeamInfo<ObjectChangeEventReplication> BEAM_INFO = BeamInfo.of(ObjectChangeEventReplication.class, 101, 18);

    ObjectChangeEventReplication(T value, int revision) {
        super(value, revision);
    }

    public ObjectChangeEvent<T> restore(RObject<T> context) {
        return new SoloEvents.ObjectEvent<>(context, context.revision(), revision, context.get(), value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected ObjectChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader, true);
    }
}
