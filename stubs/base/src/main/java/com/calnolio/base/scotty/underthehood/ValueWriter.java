// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

/** Writes values; each call returns the writer for chaining. */
public interface ValueWriter {
    ValueWriter writeBoolean(boolean value) throws IOException;

    ValueWriter writeByte(byte value) throws IOException;

    ValueWriter writeInt(int value) throws IOException;

    ValueWriter writeLong(long value) throws IOException;

    ValueWriter writeDouble(double value) throws IOException;

    ValueWriter writeString(String value) throws IOException;

    ValueWriter writeBooleanObject(Boolean value) throws IOException;

    ValueWriter writeByteObject(Byte value) throws IOException;

    ValueWriter writeIntObject(Integer value) throws IOException;

    ValueWriter writeLongObject(Long value) throws IOException;

    ValueWriter writeDoubleObject(Double value) throws IOException;

    ValueWriter writeBeamableParticle(BeamableParticle value) throws IOException;

    ValueWriter writeBeamable(Beamable value) throws IOException;

    /** paramWriters: one per type parameter of a generic beamable; ignored by non-generic ones. */
    ValueWriter writeBeamable(Beamable value, GenericWriter<?>... paramWriters) throws IOException;

    ValueWriter writeBooleanArray(boolean[] values, int length) throws IOException;

    ValueWriter writeByteArray(byte[] values, int length) throws IOException;

    ValueWriter writeIntArray(int[] values, int length) throws IOException;

    ValueWriter writeLongArray(long[] values, int length) throws IOException;

    ValueWriter writeDoubleArray(double[] values, int length) throws IOException;

    /** Writes size, then the size elements of values (null values: a null) with elementWriter. */
    <E> ValueWriter writeSequence(int size, ObjectIterator<E> values, GenericWriter<E> elementWriter) throws IOException;

    <K, V> ValueWriter writeMap(int size, ObjectIterator<RMap.Entry<K, V>> entries, GenericWriter<K> keyWriter, GenericWriter<V> valueWriter) throws IOException;

    /** Writes null, Boolean, Byte, Integer, Long, Double, String, a primitive array or a Beamable. */
    ValueWriter writeAny(Object value) throws IOException;
}
