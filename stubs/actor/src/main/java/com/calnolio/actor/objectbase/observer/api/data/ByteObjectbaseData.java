// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

public final class ByteObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<ByteObjectbaseData> BEAM_INFO = BeamInfo.of(ByteObjectbaseData.class, 201, 14);

    private final byte value;

    public ByteObjectbaseData(byte value) {
        this.value = value;
    }

    ByteObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readByte();
    }

    static void $write(ByteObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeByte(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteObjectbaseData)) {
            return false;
        }
        final ByteObjectbaseData other = (ByteObjectbaseData) o;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public String toString() {
        return "ByteObjectbaseData{" + value + "}";
    }
}
