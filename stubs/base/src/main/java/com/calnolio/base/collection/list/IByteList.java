// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

/** Immutable bytes, equal by content. */
public final class IByteList implements RByteList, Beamable {
    public static final BeamInfo<IByteList> BEAM_INFO = BeamInfo.of(IByteList.class, 101, 1);

    private final byte[] bytes;

    private IByteList(byte[] bytes) {
        this.bytes = bytes;
    }

    public static IByteList of(byte... bytes) {
        return new IByteList(bytes.clone());
    }

    public byte[] toArray() {
        return bytes.clone();
    }

    @Override
    public <T> ObjectIterable<T> mapToObject(ByteFunction<? extends T> function) {
        return () -> ObjectIterator.of(IntStream.range(0, bytes.length).<T>mapToObj(i -> function.apply(bytes[i])).iterator());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IByteList && Arrays.equals(bytes, ((IByteList) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "IByteList[" + bytes.length + "]";
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected IByteList(BeamableObjectReader reader) throws IOException {
        this(reader.position("bytes").readByteArray());
    }

    protected static void $write(IByteList list, ValueWriter writer) throws IOException {
        writer.writeByteArray(list.bytes, list.bytes.length);
    }
}
