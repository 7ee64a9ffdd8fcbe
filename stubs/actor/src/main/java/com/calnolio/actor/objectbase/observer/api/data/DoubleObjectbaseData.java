// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

public final class DoubleObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<DoubleObjectbaseData> BEAM_INFO = BeamInfo.of(DoubleObjectbaseData.class, 201, 12);

    private final double value;

    public DoubleObjectbaseData(double value) {
        this.value = value;
    }

    DoubleObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readDouble();
    }

    static void $write(DoubleObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeDouble(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DoubleObjectbaseData)) {
            return false;
        }
        final DoubleObjectbaseData other = (DoubleObjectbaseData) o;
        return Double.compare(value, other.value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return "DoubleObjectbaseData{" + value + "}";
    }
}
