// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

public final class BooleanObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<BooleanObjectbaseData> BEAM_INFO = BeamInfo.of(BooleanObjectbaseData.class, 201, 13);

    private final boolean value;

    public BooleanObjectbaseData(boolean value) {
        this.value = value;
    }

    BooleanObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readBoolean();
    }

    static void $write(BooleanObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeBoolean(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BooleanObjectbaseData)) {
            return false;
        }
        final BooleanObjectbaseData other = (BooleanObjectbaseData) o;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return "BooleanObjectbaseData{" + value + "}";
    }
}
