/*
 * Records write calls as deferred actions and later replays them into a binary transporter to
 * produce a byte list. Each write method wraps its arguments in a lambda, appends it to
 * pendingWrites and returns this so calls can be chained, and nothing is encoded at that point.
 * createBeamableByteList first applies the strict-mode check, then opens a transporter over an
 * in-memory tunnel. It replays every recorded action in call order, each as its own object graph,
 * and returns the bytes written.
 */
package com.calnolio.actor_stage.message._writer;

import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableParticle;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.Open;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Open
@EnhancedBySuperJava
public class ByteArrayLoader implements ArgsWriter, ReturnValueWriter, EventValueWriter{
  /**
   * When true, createBeamableByteList throws if more than one write was recorded.
   */
  private final boolean strict;

  /**
   * Holds the actions in the order the write methods were called. Nothing removes entries, so
   * calling createBeamableByteList twice replays every write again.
   */
  private final WList<IoConsumer<ValueWriter>> pendingWrites = WList.of();

  public ByteArrayLoader(boolean strict) {
    this.strict = strict;
  }

  @Override
  public final ByteArrayLoader writeBoolean(boolean value) {
    // The lambda runs only when createBeamableByteList replays it against the transporter. The
    // same holds for every write method below.
    pendingWrites.inject(s -> s.writeBoolean(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeByte(byte value) {
    pendingWrites.inject(s -> s.writeByte(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeInt(int value) {
    pendingWrites.inject(s -> s.writeInt(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeLong(long value) {
    pendingWrites.inject(s -> s.writeLong(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeDouble(double value) {
    pendingWrites.inject(s -> s.writeDouble(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeString(@Nullable String value) {
    pendingWrites.inject(s -> s.writeString(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeBooleanObject(@Nullable Boolean value) {
    pendingWrites.inject(s -> s.writeBooleanObject(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeByteObject(@Nullable Byte value) {
    pendingWrites.inject(s -> s.writeByteObject(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeIntObject(@Nullable Integer value) {
    pendingWrites.inject(s -> s.writeIntObject(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeLongObject(@Nullable Long value) {
    pendingWrites.inject(s -> s.writeLongObject(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeDoubleObject(@Nullable Double value) {
    pendingWrites.inject(s -> s.writeDoubleObject(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeBeamableParticle(@Nullable BeamableParticle value) {
    pendingWrites.inject(s -> s.writeBeamableParticle(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeBeamable(@Nullable Beamable value) {
    pendingWrites.inject(s -> s.writeBeamable(value));
    return this;
  }

  @Override
  public final ByteArrayLoader writeBooleanArray(boolean @Nullable [] values, int length) {
    // The lambda captures the array reference and length, so changes made to the array before
    // createBeamableByteList appear in the encoded output.
    pendingWrites.inject(s -> s.writeBooleanArray(values, length));
    return this;
  }

  @Override
  public final ByteArrayLoader writeByteArray(byte @Nullable [] values, int length) {
    pendingWrites.inject(s -> s.writeByteArray(values, length));
    return this;
  }

  @Override
  public final ByteArrayLoader writeIntArray(int @Nullable [] values, int length) {
    pendingWrites.inject(s -> s.writeIntArray(values, length));
    return this;
  }

  @Override
  public final ByteArrayLoader writeLongArray(long @Nullable [] values, int length) {
    pendingWrites.inject(s -> s.writeLongArray(values, length));
    return this;
  }

  @Override
  public final ByteArrayLoader writeDoubleArray(double @Nullable [] values, int length) {
    pendingWrites.inject(s -> s.writeDoubleArray(values, length));
    return this;
  }

  @Override
  public final ByteArrayLoader writeBeamable(@Nullable Beamable value, GenericWriter... futureFields) {
    pendingWrites.inject(s -> s.writeBeamable(value, futureFields));
    return this;
  }

  @Override
  public final <E> ByteArrayLoader writeSequence(int size, @Nullable ObjectIterator<E> values, GenericWriter<E> valueWriter) {
    // The iterator is not advanced here; it is read only when this write is replayed.
    pendingWrites.inject(s -> s.writeSequence(size, values, valueWriter));
    return this;
  }

  @Override
  public final <K, V> ByteArrayLoader writeMap(int size, @Nullable ObjectIterator<RMap.Entry<K, V>> entries, GenericWriter<K> keyWriter, GenericWriter<V> valueWriter) {
    pendingWrites.inject(s -> s.writeMap(size, entries, keyWriter, valueWriter));
    return this;
  }

  @Override
  public final ByteArrayLoader writeAny(@Nullable Object value) {
    pendingWrites.inject(s -> s.writeAny(value));
    return this;
  }

  //@throws IllegalStateException
  @NotNull
  public IByteList createBeamableByteList() throws java.io.IOException {
    // The check runs before the emptiness test, so an empty loader passes in both modes.
    checkSingleEntry();

    // With no writes, an empty list is returned and no transporter is opened.
    if(pendingWrites.isEmpty()) return IByteList.of();

    var binTape = RamTunnels.of();

    // try-with-resources closes the transporter, including when a replayed write throws
    // IOException.
    try (var s = Scotty.newTransporter(TransporterSettings.ofNewestVersion(TransporterSettings.Encoding.BINARY), binTape)) {

      for (var method : pendingWrites) {
        // Each recorded write is bracketed as a separate object graph, so three writes in
        // non-strict mode produce three consecutive graphs.
        s.startObjectGraph();
        s.beamValue(method);
        s.endObjectGraph();
      }

      // read the bytes while the transporter is still open
      return IByteList.of(binTape.start().readRemaining());
    }
  }

  // in strict mode at most one value may be written
  private void checkSingleEntry() {
    // For example, with strict set and two recorded writes, size is 2, so execution falls through
    // to the throw. With strict unset, any count returns here.
    if (!strict || pendingWrites.size() <= 1) return;
    throw new IllegalStateException();
  }
}
