/*
 * Backend side of a pulled stream: it wraps an incoming Request and subscribes to a local
 * publisher. The channel is accepted only inside handleSubscribe, after which the request
 * reference is dropped, so a null request means subscribed. Each value is encoded with writer and
 * sent as a non-final update, and complete sends an empty final one. Window updates from the
 * client become publisher.request(amount), or cancel when final, and a channel failure also
 * cancels the publisher.
 */
package com.calnolio.actor_stage._stream;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.async.streams.Subscriber;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.InboundChannelHandler;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.DownstreamUpdate;
import com.calnolio.actor_stage._communication.message.DownstreamWindowUpdate;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stream that is produced by a backend and pulled by a (local) client.
 */
@EnhancedBySuperJava
public final class DownstreamServer<T> implements InboundChannelHandler, Subscriber<T> {

    /**
     * The transmitter is taken from the request up front, so it stays usable after the request is
     * released.
     */
    @NotNull private final ChannelTransmitter transmitter;
    @NotNull private final IoBiConsumer<T, ReturnValueWriter> writer;
    @Nullable private Request<DownstreamRequest> request;
    @Nullable private Publisher<T> publisher;

    public DownstreamServer(@NotNull Request<DownstreamRequest> request,
                            @NotNull IoBiConsumer<T, ReturnValueWriter> writer) {
        this.transmitter = Objects.requireNonNull(request.channelTransmitter());
        this.writer = writer;
        this.request = request;

    }

    @Override
    public void handleMessage(@NotNull Object message, boolean isFinal) {
        assert publisher != null : "publisher must be initialized in handleSubscribe(Publisher)";
        assert message instanceof DownstreamWindowUpdate : "DownstreamClient must only send StreamWindowUpdate messages";
        // A final window update is how the client's cancel arrives.
        if (isFinal) {
            this.publisher.cancel();
        } else {
            this.publisher.request(((DownstreamWindowUpdate) message).amount());
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        assert publisher != null : "publisher must be initialized in handleSubscribe(Publisher)";
        // A channel failure is not passed on; it stops the publisher through cancel.
        this.publisher.cancel();
    }

    @Override
    public void handleSubscribe(Publisher<T> publisher) {
        Checks.checkStateNotNull(request, "Subscriber.handleSubscribe(Publisher) must be called exactly once");
        assert this.publisher == null;
        // The publisher must be set before the channel is accepted, since handleMessage and
        // handleFailure assert it is present.
        this.publisher = Objects.requireNonNull(publisher);
        this.request.acceptChannel(null, this);
        // Clearing the request marks the subscribed state that handleNext, complete and failure
        // check. A repeated handleSubscribe fails the check above.
        this.request = null; // release request
    }

    @Override
    public void handleNext(@NotNull T value) {
        Checks.checkStateNull(request, "Subscriber.handleSubscribe(Publisher) must be called first");
        try {
            IByteList content = IoUtil.toBytes(writer, value);
            transmitter.send(new DownstreamUpdate(content), /* isFinal */ false);
        } catch (IOException e) {
            // Encoding errors are rethrown unchecked, and the message includes the value's string
            // form.
            throw new IllegalArgumentException("value cannot be beamed: " + value, e);
        }
    }

    @Override
    public void failure(Failure failure) {
        // Before subscription the channel was never accepted, so the request itself is failed.
        // Afterwards the failure travels over the transmitter.
        if (request == null) {
            transmitter.fail(failure);
        } else {
            this.request.fail(failure);
        }
    }

    @Override
    public void complete() {
        Checks.checkStateNull(request, "Subscriber.handleSubscribe(Publisher) must be called first");
        // A null-content final update lets the client complete without receiving another item.
        transmitter.send(new DownstreamUpdate(null), /* isFinal */ true);
    }
}
