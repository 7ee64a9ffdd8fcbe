// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;

import java.io.IOException;

/** Reads values in the order they were written. Reads of reference types return null for a written null. */
public interface ValueReader {
    boolean readBoolean() throws IOException;

    byte readByte() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    double readDouble() throws IOException;

    String readString() throws IOException;

    /** Null if a null was written, else the value read by inner. */
    <T> T readNullable(GenericReader<T> inner) throws IOException;

    boolean[] readBooleanArray() throws IOException;

    byte[] readByteArray() throws IOException;

    int[] readIntArray() throws IOException;

    long[] readLongArray() throws IOException;

    double[] readDoubleArray() throws IOException;

    <T extends Beamable> T readBeamable(Class<T> expected) throws IOException;

    /** paramReaders: one per type parameter of a generic beamable; ignored by non-generic ones. */
    <T extends Beamable> T readBeamable(Class<T> expected, GenericReader<?>... paramReaders) throws IOException;

    <SEQ, E> SEQ readSequence(Creator<SEQ> creator, SequenceInjector<SEQ, E> injector, Trimmer<SEQ> trimmer, GenericReader<E> elementReader) throws IOException;

    <MAP, K, V> MAP readMap(Creator<MAP> creator, MapInjector<MAP, K, V> injector, Trimmer<MAP> trimmer, GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException;

    <T extends BeamableParticle> T readBeamableParticle(BeamInfo<T> info) throws IOException;

    /** Reads a value written with writeAny (or any other single write) as an object. */
    Object readAny() throws IOException;

    @FunctionalInterface
    interface Creator<C> {
        C create(int size);
    }

    @FunctionalInterface
    interface SequenceInjector<C, E> {
        void inject(C container, E element);
    }

    @FunctionalInterface
    interface MapInjector<M, K, V> {
        void inject(M container, K key, V value);
    }

    @FunctionalInterface
    interface Trimmer<C> {
        C trim(C container);
    }
}
