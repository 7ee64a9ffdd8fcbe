// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * An enum constant, kept as the name of its enum type and its own name.
 */
public final class EnumObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<EnumObjectbaseData> BEAM_INFO = BeamInfo.of(EnumObjectbaseData.class, 201, 15);

    private final String enumType;
    private final String name;

    public EnumObjectbaseData(BeamableEnum value) {
        if (value instanceof Enum) {
            this.enumType = ((Enum<?>) value).getDeclaringClass().getName();
            this.name = ((Enum<?>) value).name();
        } else {
            this.enumType = value.getClass().getName();
            this.name = value.toString();
        }
    }

    EnumObjectbaseData(BeamableObjectReader reader) throws IOException {
        final ValueReader r = reader.position("enumType");
        this.enumType = r.readString();
        this.name = r.readString();
    }

    static void $write(EnumObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeString(data.enumType).writeString(data.name);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnumObjectbaseData && ((EnumObjectbaseData) o).enumType.equals(enumType)
                && ((EnumObjectbaseData) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enumType, name);
    }

    @Override
    public String toString() {
        return "EnumObjectbaseData{" + enumType + "." + name + "}";
    }
}
