// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.ValueReader;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.calnolio.base.scotty.Tags.*;

/** Reads what BinaryWriter wrote. It takes no byte from the tunnel beyond the values asked for. */
final class BinaryReader implements ValueReader {
    private static final GenericReader<?>[] NO_PARAMS = {};
    private final PushbackInputStream pushback;
    private final DataInputStream in;

    BinaryReader(RParticleTunnel tunnel) {
        this.pushback = new PushbackInputStream(new InputStream() {
            private final byte[] one = new byte[1];

            @Override
            public int read() throws IOException {
                return tunnel.read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return tunnel.read(b, off, len);
            }
        }, 1);
        this.in = new DataInputStream(pushback);
    }

    private int tag() throws IOException {
        int tag = in.read();
        if (tag < 0) throw new EOFException("no more beamed values");
        return tag;
    }

    private int peek() throws IOException {
        int tag = tag();
        pushback.unread(tag);
        return tag;
    }

    private void expect(int expected) throws IOException {
        int tag = tag();
        if (tag != expected) throw mismatch(expected, tag);
    }

    /** Reads the tag; false for a null, else it must be the expected one. */
    private boolean present(int expected) throws IOException {
        int tag = tag();
        if (tag == NULL) return false;
        if (tag != expected) throw mismatch(expected, tag);
        return true;
    }

    private static IOException mismatch(int expected, int found) {
        return new IOException("expected " + Tags.name(expected) + " but found " + Tags.name(found));
    }

    @Override
    public boolean readBoolean() throws IOException {
        expect(BOOLEAN);
        return in.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        expect(BYTE);
        return in.readByte();
    }

    @Override
    public int readInt() throws IOException {
        expect(INT);
        return in.readInt();
    }

    @Override
    public long readLong() throws IOException {
        expect(LONG);
        return in.readLong();
    }

    @Override
    public double readDouble() throws IOException {
        expect(DOUBLE);
        return in.readDouble();
    }

    @Override
    public String readString() throws IOException {
        if (!present(STRING)) return null;
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public <T> T readNullable(GenericReader<T> inner) throws IOException {
        if (peek() != NULL) return inner.read(this);
        tag();
        return null;
    }

    @Override
    public boolean[] readBooleanArray() throws IOException {
        if (!present(BOOLEANS)) return null;
        boolean[] values = new boolean[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readBoolean();
        return values;
    }

    @Override
    public byte[] readByteArray() throws IOException {
        if (!present(BYTES)) return null;
        byte[] values = new byte[in.readInt()];
        in.readFully(values);
        return values;
    }

    @Override
    public int[] readIntArray() throws IOException {
        if (!present(INTS)) return null;
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    @Override
    public long[] readLongArray() throws IOException {
        if (!present(LONGS)) return null;
        long[] values = new long[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readLong();
        return values;
    }

    @Override
    public double[] readDoubleArray() throws IOException {
        if (!present(DOUBLES)) return null;
        double[] values = new double[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readDouble();
        return values;
    }

    @Override
    public <T extends Beamable> T readBeamable(Class<T> expected) throws IOException {
        return readBeamable(expected, NO_PARAMS);
    }

    @Override
    public <T extends Beamable> T readBeamable(Class<T> expected, GenericReader<?>... paramReaders) throws IOException {
        int tag = tag();
        if (tag == NULL) return null;
        if (tag != OBJECT && tag != ENUM) throw mismatch(OBJECT, tag);
        long id = in.readLong();
        BeamableDef<?> def = Registry.def(id, expected);
        Object value;
        if (tag == ENUM) {
            int ordinal = in.readInt();
            Object[] constants = def.beamInfo().beamClass().getEnumConstants();
            if (constants == null || ordinal < 0 || ordinal >= constants.length) throw new IOException("no constant " + ordinal + " in " + def);
            value = constants[ordinal];
        } else {
            if (def.reader() == null) throw new IOException("no read registered for " + def);
            value = def.reader().apply(new ObjectReader(paramReaders == null ? NO_PARAMS : paramReaders));
        }
        if (!expected.isInstance(value)) throw new IOException("expected a " + expected.getName() + " but read a " + value.getClass().getName());
        return expected.cast(value);
    }

    @Override
    public <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException {
        if (!present(SEQUENCE)) return null;
        int size = in.readInt();
        SEQ seq = creator.create(size);
        for (int i = 0; i < size; i++) injector.inject(seq, elementReader.read(this));
        return trimmer.trim(seq);
    }

    @Override
    public <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException {
        if (!present(MAP)) return null;
        int size = in.readInt();
        MAP map = creator.create(size);
        for (int i = 0; i < size; i++) {
            K key = keyReader.read(this);
            injector.inject(map, key, valueReader.read(this));
        }
        return trimmer.trim(map);
    }

    @Override
    public <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> info) throws IOException {
        return readBeamable(info.beamClass());
    }

    @Override
    public Object readAny() throws IOException {
        switch (peek()) {
            case NULL:
                tag();
                return null;
            case BOOLEAN: return readBoolean();
            case BYTE: return readByte();
            case INT: return readInt();
            case LONG: return readLong();
            case DOUBLE: return readDouble();
            case STRING: return readString();
            case BOOLEANS: return readBooleanArray();
            case BYTES: return readByteArray();
            case INTS: return readIntArray();
            case LONGS: return readLongArray();
            case DOUBLES: return readDoubleArray();
            case OBJECT: case ENUM: return readBeamable(Beamable.class);
            case SEQUENCE: return readSequence(ArrayList::new, List::add, list -> list, ValueReader::readAny);
            case MAP: return readMap(LinkedHashMap::new, Map::put, map -> map, ValueReader::readAny, ValueReader::readAny);
            default: throw new IOException(Tags.name(tag()));
        }
    }

    /** Fields are read in order, so every position is this reader. */
    private final class ObjectReader implements BeamableObjectReader {
        private final GenericReader<?>[] params;

        ObjectReader(GenericReader<?>[] params) {
            this.params = params;
        }

        @Override
        public ValueReader position(String fieldName) {
            return BinaryReader.this;
        }

        @Override
        public void validate(Object obj, BeamInfo<?> info) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> GenericReader<E> param(int index) {
            return index < params.length && params[index] != null ? (GenericReader<E>) params[index] : r -> (E) r.readAny();
        }
    }
}
