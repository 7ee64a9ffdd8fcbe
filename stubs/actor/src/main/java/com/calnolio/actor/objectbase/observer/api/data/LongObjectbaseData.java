// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

public final class LongObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<LongObjectbaseData> BEAM_INFO = BeamInfo.of(LongObjectbaseData.class, 201, 10);

    private final long value;

    public LongObjectbaseData(long value) {
        this.value = value;
    }

    LongObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readLong();
    }

    static void $write(LongObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeLong(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LongObjectbaseData)) {
            return false;
        }
        final LongObjectbaseData other = (LongObjectbaseData) o;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return "LongObjectbaseData{" + value + "}";
    }
}
