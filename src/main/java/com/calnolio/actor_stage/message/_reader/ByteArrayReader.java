/*
 * Reads single values from a byte list by wrapping its bytes in a Scotty materializer and decoding
 * one value per read call. Every read method follows the same pattern: it starts an object graph,
 * materializes one value with the matching ValueReader operation, and ends the graph in a finally
 * block. Because one materializer is reused over one stream, successive calls read the values in
 * the order they were written, each as its own object graph. The same instance serves as reader
 * for arguments, return values and event values.
 */
package com.calnolio.actor_stage.message._reader;

import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reader for values serialized into a byte list.
 */
@EnhancedBySuperJava
public final class ByteArrayReader implements ArgsReader, ReturnValueReader, EventValueReader {

    /**
     * Shared by every read method, so the order of read calls must match the order in which the
     * values were written.
     */
    private final SafeMaterializer materializer;

    public ByteArrayReader(IByteList bytes) {
        // virtualBytesLimit(Long.MAX_VALUE) sets the limit to the largest long. The cast narrows
        // the builder result to SafeMaterializer, whose startObjectGraph, endObjectGraph and
        // materializeValue the read methods rely on.
        this.materializer = (SafeMaterializer) Scotty.newMaterializer(RamTunnels.wrap(bytes.toArray())).counter().virtualBytesLimit(Long.MAX_VALUE);
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Each value is read as a separate object graph; every start must be paired with an end,
        // which the finally block guarantees.
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readBoolean);
        } finally {
            // Also runs when materializeValue throws, so a failed read does not leave the graph
            // open for the next call.
            materializer.endObjectGraph();
        }
    }

    @Override
    public byte readByte() throws IOException {
        // Same start, materialize, end sequence as readBoolean; only the ValueReader operation
        // differs.
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readByte);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public int readInt() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readInt);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public long readLong() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readLong);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public double readDouble() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readDouble);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @NotNull
    @Override
    public String readString() throws IOException {
        materializer.startObjectGraph();
        try {
            // The @NotNull on this method and the array readers is the promise to callers that a
            // value is always returned.
            return materializer.materializeValue(ValueReader::readString);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Nullable
    @Override
    public <T> T readNullable(@NotNull GenericReader<T> innerReader) throws IOException {
        materializer.startObjectGraph();
        try {
            // The lambda forwards innerReader to the ValueReader. Unlike the other methods, the
            // result may be null, as the @Nullable marks.
            return materializer.materializeValue(it -> it.readNullable(innerReader));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public boolean @NotNull [] readBooleanArray() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readBooleanArray);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public byte @NotNull [] readByteArray() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readByteArray);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public int @NotNull [] readIntArray() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readIntArray);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public long @NotNull [] readLongArray() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readLongArray);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public double @NotNull [] readDoubleArray() throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(ValueReader::readDoubleArray);
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> expectedBeamClass, GenericReader<?>... parameterReaders) throws IOException {
        materializer.startObjectGraph();
        try {
            // expectedBeamClass and parameterReaders are passed unchanged to the ValueReader
            // inside the graph; this reader adds no checks of its own.
            return materializer.materializeValue(it -> it.readBeamable(expectedBeamClass, parameterReaders));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull <SEQ, E> SEQ readSequence(@NotNull ValueReader.Creator<SEQ> creator, @NotNull ValueReader.SequenceInjector<SEQ, E> injector, @NotNull ValueReader.Trimmer<SEQ> trimmer, @NotNull GenericReader<E> elementReader) throws IOException {
        materializer.startObjectGraph();
        try {
            // creator, injector, trimmer and elementReader are only forwarded; building and
            // trimming the sequence is left to the ValueReader.
            return materializer.materializeValue(it -> it.readSequence(creator, injector, trimmer, elementReader));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull <MAP, K, V> MAP readMap(@NotNull ValueReader.Creator<MAP> creator, @NotNull ValueReader.MapInjector<MAP, K, V> injector, @NotNull ValueReader.Trimmer<MAP> trimmer, @NotNull GenericReader<K> keyReader, GenericReader<V> valueReader) throws IOException {
        materializer.startObjectGraph();
        try {
            // Forwarded like readSequence. valueReader is the only reader parameter here without a
            // @NotNull marker.
            return materializer.materializeValue(it -> it.readMap(creator, injector, trimmer, keyReader, valueReader));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull <T extends BeamableParticle> T readBeamableParticle(@NotNull BeamInfo<T> info) throws IOException {
        materializer.startObjectGraph();
        try {
            // info is forwarded so the ValueReader knows which particle type to build.
            return materializer.materializeValue(it -> it.readBeamableParticle(info));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull <T extends Beamable> T readBeamable(@NotNull Class<T> expectedBeamClass) throws IOException {
        materializer.startObjectGraph();
        try {
            return materializer.materializeValue(it -> it.readBeamable(expectedBeamClass));
        } finally {
            materializer.endObjectGraph();
        }
    }

    @Override
    public @NotNull Object readAny() throws IOException {
        materializer.startObjectGraph();
        try {
            // The static type is Object, so callers must check or cast the result themselves.
            return materializer.materializeValue(ValueReader::readAny);
        } finally {
            materializer.endObjectGraph();
        }
    }
}
