// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** Shared part of the solo replications: the new value (null: empty) and the new revision. */
abstract class SoloReplication<T> extends FacelessBeamableValue implements ChangeEventReplication {
    final T value;
    final int revision;

    SoloReplication(T value, int revision) {
        this.value = value;
        this.revision = revision;
    }

    /** generic: the value is read with the first parameter reader, else as written by writeAny. */
    SoloReplication(BeamableObjectReader reader, boolean generic) throws IOException {
        super(reader);
        ValueReader in = reader.position("revision");
        revision = in.readInt();
        value = readValue(in, generic ? reader.param(0) : r -> (T) r.readAny());
    }

    static void write(SoloReplication<?> x, ValueWriter out, GenericWriter<?>[] params) throws IOException {
        writeValue(out.writeInt(x.revision), x.value, params);
    }

    static <T> T readValue(ValueReader in, GenericReader<T> reader) throws IOException {
        return in.readBoolean() ? reader.read(in) : null;
    }

    static void writeValue(ValueWriter out, Object value, GenericWriter<?>[] params) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            GenericWriter.<Object>param(params, 0).write(out, value);
        }
    }
}
