// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

/** Names the producer of log records (a stage, an actor, ...). */
public final class SourceSystemID extends FacelessBeamableValue {
    public static final BeamInfo<SourceSystemID> BEAM_INFO = BeamInfo.of(SourceSystemID.class, 400, 2);

    private final String name;

    private SourceSystemID(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public static SourceSystemID of(String name) {
        return new SourceSystemID(name);
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceSystemID && ((SourceSystemID) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    SourceSystemID(BeamableObjectReader reader) throws IOException {
        super(reader);
        name = reader.position("name").readString();
    }

    static void $write(SourceSystemID id, ValueWriter writer) throws IOException {
        writer.writeString(id.name);
    }
}
