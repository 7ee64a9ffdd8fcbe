// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.misc;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.UUID;

/** An immutable 128-bit id; printed in the canonical 8-4-4-4-12 form. */
public final class Uuid implements Beamable {
    public static final BeamInfo<Uuid> BEAM_INFO = BeamInfo.of(Uuid.class, 100, 1);

    private final UUID uuid;

    private Uuid(UUID uuid) {
        this.uuid = uuid;
    }

    public static Uuid ofRandom() {
        return new Uuid(UUID.randomUUID());
    }

    /** Parses the canonical form, e.g. "00000000-0000-0000-0000-000000000000". */
    public static Uuid of(String canonical) {
        return new Uuid(UUID.fromString(canonical));
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uuid && ((Uuid) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    Uuid(BeamableObjectReader reader) throws IOException {
        ValueReader values = reader.position("mostSignificantBits");
        this.uuid = new UUID(values.readLong(), values.readLong());
        reader.validate(this, BEAM_INFO);
    }

    static void $write(Uuid uuid, ValueWriter writer) throws IOException {
        writer.writeLong(uuid.uuid.getMostSignificantBits()).writeLong(uuid.uuid.getLeastSignificantBits());
    }
}
