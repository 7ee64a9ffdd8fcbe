// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;

import java.io.IOException;

/** Base of deeply immutable values that an objectbase may store; declares no fields and adds no bytes. */
public abstract class PersistentDeeplyImmutableBeamableValue implements BeamableObject {
    public static final BeamInfo<PersistentDeeplyImmutableBeamableValue> BEAM_INFO =
            BeamInfo.ofAbstract(PersistentDeeplyImmutableBeamableValue.class, 100, 3);

    protected PersistentDeeplyImmutableBeamableValue() {
    }

    protected PersistentDeeplyImmutableBeamableValue(BeamableObjectReader reader) throws IOException {
    }

    /** Number of persistent fields declared by this class. */
    protected static int _txn_staticFieldCount() {
        return 0;
    }

    public Object _getFieldValue(int index) {
        throw new IllegalArgumentException("no field " + index);
    }

    public void _setFieldValue(int index, Object value) {
        throw new IllegalArgumentException("no field " + index);
    }
}
