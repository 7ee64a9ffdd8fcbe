/*
 * Streams changes of one collection over a channel to an observer. The constructor attaches a
 * listener built from this consumer, so changes may arrive before the channel is accepted; these
 * are queued in pending and flushed in order by handleAccepted, after which each change is sent at
 * once. The listener is detached on the last inbound message or on failure.
 */
package com.calnolio.actor_stage._observe;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.InboundChannelHandler;
import com.calnolio.actor_stage._communication.message.ObserveUpdate;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ObserveServer<T extends RCollection, E extends ChangeEvent<T, R>, R extends ChangeEventReplication>
        implements InboundChannelHandler, Consumer<R> {

    @NotNull
    private final T target;
    @NotNull
    private final ChannelTransmitter transmitter;
    @NotNull
    private final IoBiConsumer<Object, EventValueWriter> eventWriter;
    @NotNull
    private final BiConsumer<T, Consumer<E>> detacher;
    @NotNull
    private final Consumer<E> listener;

    /**
     * Non-null until handleAccepted runs; null marks the channel as accepted.
     */
    @Nullable
    private Queue<R> pending = new ArrayDeque<>();

    public ObserveServer(@NotNull T target,
                  @NotNull ChannelTransmitter transmitter,
                  @NotNull IoBiConsumer<Object, EventValueWriter> eventWriter,
                  @NotNull BiConsumer<T, Consumer<E>> attacher,
                  @NotNull BiConsumer<T, Consumer<E>> detacher,
                  @NotNull Function<Consumer<R>, Consumer<E>> listenerFactory) {

        this.target = target;
        this.transmitter = transmitter;
        this.eventWriter = eventWriter;
        this.detacher = detacher;
        // listenerFactory turns this replication consumer into the listener attached to the
        // target, and the same instance is later handed to the detacher.
        this.listener = listenerFactory.apply(this);

        attacher.accept(target, listener);
    }

    @NotNull
    public static IByteList eventToBytes(@NotNull ChangeEventReplication event, @NotNull IoBiConsumer<Object, EventValueWriter> eventSerializer) {
        try {
            // An IOException from the serializer is rethrown as IllegalStateException, so callers
            // such as accept need no checked handling.
            return IoUtil.toBytes(eventSerializer, event);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void accept(R event) {
        if (pending == null) {
            // Once accepted, each change is serialized and sent as its own ObserveUpdate.
            transmitter.send(new ObserveUpdate(eventToBytes(event, eventWriter)), false);
        } else {
            // event was produced while we are waiting for accepted, store it in pending
            pending.add(event);
        }
    }

    @Override
    public void handleAccepted() {
        // Expects a single call: a second one finds pending already null.
        assert pending != null;
        // observe is accepted, send all events that have been accumulated
        while (!pending.isEmpty()) {
            // Queued changes go out in arrival order before any later change, since accept keeps
            // queuing until pending is set to null.
            transmitter.send(new ObserveUpdate(eventToBytes(pending.remove(), eventWriter)), false);
        }
        // signal that we are accepted
        pending = null;
    }

    @Override
    public void handleMessage(@NotNull Object message, boolean last) {
        if (last) {
            // detach the listener on the last message
            detacher.accept(target, listener);
        }
        // other incoming messages are ignored
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        // A failure detaches the listener just as the last message does, so no further changes are
        // sent for this target.
        detacher.accept(target, listener);
    }

}
