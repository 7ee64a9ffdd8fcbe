// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** How one beamable type is read and written. Built by ScottysAgent.register(..). */
public final class BeamableDef<T> {
    private final BeamInfo<T> info;
    private final String name;
    private final List<String> fields = new ArrayList<>();
    private BeamId superId;
    private IoFunction<BeamableObjectReader, T> reader;
    private GenericBeamWriter<T> writer;

    BeamableDef(BeamInfo<T> info, String name) {
        this.info = info;
        this.name = name;
    }

    public BeamableDef<T> superClass(BeamId superId) {
        this.superId = superId;
        return this;
    }

    public BeamableDef<T> field(int since, String name, Type type) {
        fields.add(name + ":" + type + (since > 0 ? "@" + since : ""));
        return this;
    }

    public BeamableDef<T> read(IoFunction<BeamableObjectReader, T> ctor) {
        this.reader = ctor;
        return this;
    }

    public BeamableDef<T> write(IoBiConsumer<T, ValueWriter> write) {
        this.writer = (obj, w, params) -> write.accept(obj, w);
        return this;
    }

    /** Like write, for generic types: receives the parameter writers handed to writeBeamable (see GenericWriter.param). */
    public BeamableDef<T> writeGeneric(GenericBeamWriter<T> write) {
        this.writer = write;
        return this;
    }

    public BeamInfo<T> beamInfo() {
        return info;
    }

    /** The read constructor, or null for abstract types and enums. */
    public IoFunction<BeamableObjectReader, T> reader() {
        return reader;
    }

    /** The writer, or null for abstract types and enums. */
    public GenericBeamWriter<T> writer() {
        return writer;
    }

    @Override
    public String toString() {
        return name + "(" + info.beamId() + (superId != null ? " : " + superId : "") + ") " + fields;
    }

    @FunctionalInterface
    public interface GenericBeamWriter<T> {
        void write(T obj, ValueWriter writer, GenericWriter<?>[] params) throws IOException;
    }
}
