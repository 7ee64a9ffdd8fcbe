// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

public final class StringObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<StringObjectbaseData> BEAM_INFO = BeamInfo.of(StringObjectbaseData.class, 201, 9);

    private final String value;

    public StringObjectbaseData(String value) {
        this.value = value;
    }

    StringObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.value = reader.position("value").readString();
    }

    static void $write(StringObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeString(data.value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringObjectbaseData)) {
            return false;
        }
        final StringObjectbaseData other = (StringObjectbaseData) o;
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "StringObjectbaseData{" + value + "}";
    }
}
