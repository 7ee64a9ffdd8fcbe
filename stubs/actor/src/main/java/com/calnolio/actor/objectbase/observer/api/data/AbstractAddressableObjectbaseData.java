// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/**
 * Data that stands for an object of the objectbase which can be asked for its content again. Two
 * instances of the same class are equal if they carry the same id, so copies that came back from a
 * caller find the original.
 */
public abstract class AbstractAddressableObjectbaseData extends ObjectbaseData {
    public static final BeamInfo<AbstractAddressableObjectbaseData> BEAM_INFO =
            BeamInfo.ofAbstract(AbstractAddressableObjectbaseData.class, 201, 2);

    private final long id;

    AbstractAddressableObjectbaseData(long id) {
        this.id = id;
    }

    AbstractAddressableObjectbaseData(BeamableObjectReader reader) throws IOException {
        this.id = reader.position("id").readLong();
    }

    static void $write(AbstractAddressableObjectbaseData data, ValueWriter writer) throws IOException {
        writer.writeLong(data.id);
    }

    @Override
    public final boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractAddressableObjectbaseData) o).id == id;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + "}";
    }
}
