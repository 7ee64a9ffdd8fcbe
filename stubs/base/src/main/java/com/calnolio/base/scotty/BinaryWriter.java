// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static com.calnolio.base.scotty.Tags.*;

/** Writes tagged big-endian values; the same values always give the same bytes. */
final class BinaryWriter implements ValueWriter {
    private static final GenericWriter<?>[] NO_PARAMS = {};
    private final DataOutputStream out;

    BinaryWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    private BinaryWriter tag(int tag) throws IOException {
        out.writeByte(tag);
        return this;
    }

    @Override
    public BinaryWriter writeBoolean(boolean value) throws IOException {
        tag(BOOLEAN).out.writeBoolean(value);
        return this;
    }

    @Override
    public BinaryWriter writeByte(byte value) throws IOException {
        tag(BYTE).out.writeByte(value);
        return this;
    }

    @Override
    public BinaryWriter writeInt(int value) throws IOException {
        tag(INT).out.writeInt(value);
        return this;
    }

    @Override
    public BinaryWriter writeLong(long value) throws IOException {
        tag(LONG).out.writeLong(value);
        return this;
    }

    @Override
    public BinaryWriter writeDouble(double value) throws IOException {
        tag(DOUBLE).out.writeDouble(value);
        return this;
    }

    @Override
    public BinaryWriter writeString(String value) throws IOException {
        if (value == null) return tag(NULL);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        tag(STRING).out.writeInt(bytes.length);
        out.write(bytes);
        return this;
    }

    @Override
    public BinaryWriter writeBooleanObject(Boolean value) throws IOException {
        return value == null ? tag(NULL) : writeBoolean(value);
    }

    @Override
    public BinaryWriter writeByteObject(Byte value) throws IOException {
        return value == null ? tag(NULL) : writeByte(value);
    }

    @Override
    public BinaryWriter writeIntObject(Integer value) throws IOException {
        return value == null ? tag(NULL) : writeInt(value);
    }

    @Override
    public BinaryWriter writeLongObject(Long value) throws IOException {
        return value == null ? tag(NULL) : writeLong(value);
    }

    @Override
    public BinaryWriter writeDoubleObject(Double value) throws IOException {
        return value == null ? tag(NULL) : writeDouble(value);
    }

    @Override
    public BinaryWriter writeBeamableParticle(BeamableParticle value) throws IOException {
        return writeBeamable(value);
    }

    @Override
    public BinaryWriter writeBeamable(Beamable value) throws IOException {
        return writeBeamable(value, NO_PARAMS);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BinaryWriter writeBeamable(Beamable value, GenericWriter<?>... paramWriters) throws IOException {
        if (value == null) return tag(NULL);
        long id = value.beamId().asLong();
        if (value instanceof Enum) {
            tag(ENUM).out.writeLong(id);
            out.writeInt(((Enum<?>) value).ordinal());
            return this;
        }
        BeamableDef<Beamable> def = (BeamableDef<Beamable>) Registry.def(id, value.getClass());
        if (def.writer() == null) throw new IOException("no write registered for " + def);
        tag(OBJECT).out.writeLong(id);
        def.writer().write(value, this, paramWriters == null ? NO_PARAMS : paramWriters);
        return this;
    }

    @Override
    public BinaryWriter writeBooleanArray(boolean[] values, int length) throws IOException {
        if (values == null) return tag(NULL);
        tag(BOOLEANS).out.writeInt(length);
        for (int i = 0; i < length; i++) out.writeBoolean(values[i]);
        return this;
    }

    @Override
    public BinaryWriter writeByteArray(byte[] values, int length) throws IOException {
        if (values == null) return tag(NULL);
        tag(BYTES).out.writeInt(length);
        out.write(values, 0, length);
        return this;
    }

    @Override
    public BinaryWriter writeIntArray(int[] values, int length) throws IOException {
        if (values == null) return tag(NULL);
        tag(INTS).out.writeInt(length);
        for (int i = 0; i < length; i++) out.writeInt(values[i]);
        return this;
    }

    @Override
    public BinaryWriter writeLongArray(long[] values, int length) throws IOException {
        if (values == null) return tag(NULL);
        tag(LONGS).out.writeInt(length);
        for (int i = 0; i < length; i++) out.writeLong(values[i]);
        return this;
    }

    @Override
    public BinaryWriter writeDoubleArray(double[] values, int length) throws IOException {
        if (values == null) return tag(NULL);
        tag(DOUBLES).out.writeInt(length);
        for (int i = 0; i < length; i++) out.writeDouble(values[i]);
        return this;
    }

    @Override
    public <E> BinaryWriter writeSequence(int size, ObjectIterator<E> values, GenericWriter<E> elementWriter) throws IOException {
        if (values == null) return tag(NULL);
        tag(SEQUENCE).out.writeInt(size);
        int n = 0;
        for (; values.hasNext(); n++) elementWriter.write(this, values.next());
        if (n != size) throw new IOException("sequence of size " + size + " had " + n + " elements");
        return this;
    }

    @Override
    public <K, V> BinaryWriter writeMap(int size, ObjectIterator<RMap.Entry<K, V>> entries, GenericWriter<K> keyWriter, GenericWriter<V> valueWriter) throws IOException {
        if (entries == null) return tag(NULL);
        tag(MAP).out.writeInt(size);
        int n = 0;
        for (; entries.hasNext(); n++) {
            RMap.Entry<K, V> entry = entries.next();
            keyWriter.write(this, entry.key());
            valueWriter.write(this, entry.value());
        }
        if (n != size) throw new IOException("map of size " + size + " had " + n + " entries");
        return this;
    }

    @Override
    public BinaryWriter writeAny(Object value) throws IOException {
        if (value == null) return tag(NULL);
        if (value instanceof Boolean) return writeBoolean((Boolean) value);
        if (value instanceof Byte) return writeByte((Byte) value);
        if (value instanceof Integer) return writeInt((Integer) value);
        if (value instanceof Long) return writeLong((Long) value);
        if (value instanceof Double) return writeDouble((Double) value);
        if (value instanceof String) return writeString((String) value);
        if (value instanceof Beamable) return writeBeamable((Beamable) value);
        if (value instanceof boolean[]) return writeBooleanArray((boolean[]) value, ((boolean[]) value).length);
        if (value instanceof byte[]) return writeByteArray((byte[]) value, ((byte[]) value).length);
        if (value instanceof int[]) return writeIntArray((int[]) value, ((int[]) value).length);
        if (value instanceof long[]) return writeLongArray((long[]) value, ((long[]) value).length);
        if (value instanceof double[]) return writeDoubleArray((double[]) value, ((double[]) value).length);
        throw new IOException("cannot beam a " + value.getClass().getName());
    }
}
