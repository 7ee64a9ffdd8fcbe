// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * One entry of a map, with its position in the whole map.
 */
public final class ObjectbaseDataPair implements Beamable {
    public static final BeamInfo<ObjectbaseDataPair> BEAM_INFO = BeamInfo.of(ObjectbaseDataPair.class, 201, 16);

    private final ObjectbaseData key;
    private final ObjectbaseData value;
    private final long index;

    public ObjectbaseDataPair(ObjectbaseData key, ObjectbaseData value, long index) {
        this.key = Objects.requireNonNull(key);
        this.value = Objects.requireNonNull(value);
        this.index = index;
    }

    ObjectbaseDataPair(BeamableObjectReader reader) throws IOException {
        final ValueReader r = reader.position("key");
        this.key = r.readBeamable(ObjectbaseData.class);
        this.value = r.readBeamable(ObjectbaseData.class);
        this.index = r.readLong();
    }

    static void $write(ObjectbaseDataPair pair, ValueWriter writer) throws IOException {
        writer.writeBeamable(pair.key).writeBeamable(pair.value).writeLong(pair.index);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectbaseDataPair)) {
            return false;
        }
        final ObjectbaseDataPair other = (ObjectbaseDataPair) o;
        return key.equals(other.key) && value.equals(other.value) && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, index);
    }

    @Override
    public String toString() {
        return "ObjectbaseDataPair{" + index + ": " + key + " -> " + value + "}";
    }
}
