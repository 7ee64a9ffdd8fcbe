// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

public final class IntObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<IntObjectbaseData> BEAM_INFO = BeamInfo.of(IntObjectbaseData.class, 201, 11);

    private final int value;

    public IntObjectbaseData(int value) {
        this.value = value;
    }

    IntObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readInt();
    }

    static void $write(IntObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeInt(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntObjectbaseData)) {
            return false;
        }
        final IntObjectbaseData other = (IntObjectbaseData) o;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return "IntObjectbaseData{" + value + "}";
    }
}
