/*
 * Static helpers that move values to and from byte lists. toBytes gives a new ByteArrayLoader to a
 * caller-supplied writer and returns the loader's beamable byte list. fromBytes wraps a byte list
 * in a ByteArrayReader and either returns the reader or passes it to a reading function.
 */
package com.calnolio.actor_stage._util;

import com.calnolio.actor_stage.message._reader.ByteArrayReader;
import com.calnolio.actor_stage.message._writer.ByteArrayLoader;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class IoUtil {
    private IoUtil(/*static*/) {}

    /**
     * Each call uses a fresh loader, so nothing carries over between calls; an IOException thrown
     * by the callback propagates and no list is produced.
     */
    public static @NotNull IByteList toBytes(@NotNull IoConsumer<? super ByteArrayLoader>write) throws IOException {
        ByteArrayLoader loader = new ByteArrayLoader(false);
        write.accept(loader);
        return loader.createBeamableByteList();
    }

    public static <T> @NotNull IByteList toBytes(@NotNull IoBiConsumer<T, ? super ByteArrayLoader>write, T value) throws IOException {
        ByteArrayLoader loader = new ByteArrayLoader(true);
        write.accept(value, loader);
        return loader.createBeamableByteList();
    }

    public static @NotNull ByteArrayReader fromBytes(@NotNull IByteList bytes) {
        return new ByteArrayReader(bytes);
    }

    /**
     * Counterpart of the two-argument toBytes: the callback reads from a new reader over the
     * bytes, and its result is returned unchanged.
     */
    public static <T> T fromBytes(@NotNull IoFunction<? super ByteArrayReader, T> read, @NotNull IByteList bytes) throws IOException {
        return read.apply(new ByteArrayReader(bytes));
    }
}
