// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Objects;

/** Immutable optional value, equal by content; beamed with one value writer/reader. */
public final class IOptional<T> extends Solo<T, OptionalChangeEvent<T>> implements ROptional<T>, Beamable {
    public static final BeamInfo<IOptional> BEAM_INFO = BeamInfo.of(IOptional.class, 101, 4);

    private IOptional(T value) {
        super(value);
    }

    /** null gives an empty optional. */
    public static <T> IOptional<T> of(T value) {
        return new IOptional<>(value);
    }

    @Override
    public boolean isPresent() {
        return value != null;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Optional is empty");
        }
        return value;
    }

    @Override
    public T getOrNull() {
        return value;
    }

    @Override
    OptionalChangeEvent<T> event(T oldValue, T newValue, int oldRevision, int newRevision) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IOptional && Objects.equals(value, ((IOptional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected IOptional(BeamableObjectReader reader) throws IOException {
        this(SoloReplication.readValue(reader.position("value"), reader.<T>param(0)));
    }

    protected static void $write(IOptional<?> optional, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        SoloReplication.writeValue(writer, optional.value, params);
    }
}
