/*
 * Client side of a stream that a backend produces and a local subscriber pulls. The constructor
 * captures the current actor's Brain and prepares the request, but nothing is sent until collect
 * supplies the one subscriber. When the channel connects, handleConnection stores the transmitter
 * and hands this object to the subscriber, whose request and cancel calls then go out as window
 * updates. Incoming updates are decoded with reader and passed to the subscriber as items, and a
 * final message completes it. The required order is collect, then handleConnection, then request
 * or cancel.
 */
package com.calnolio.actor_stage._stream;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.async.streams.Subscriber;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.OutboundChannelHandler;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.DownstreamUpdate;
import com.calnolio.actor_stage._communication.message.DownstreamWindowUpdate;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage._internal.ExecutionContext;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.io.sugar.IoRunnable;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stream that is requested from a backend and pulled by a (local) client.
 */
@EnhancedBySuperJava
public final class DownstreamClient<T> implements OutboundChannelHandler, Publisher<T> {

    @NotNull private final IoFunction<ReturnValueReader, T> reader;
    /**
     * Holds the deferred request send. It is cleared once the send succeeds, and a second collect
     * is rejected by the subscriber check before this field is touched.
     */
    @Nullable private IoRunnable requestSender;
    @Nullable private Subscriber<T> subscriber;
    @Nullable private ChannelTransmitter transmitter;

    public DownstreamClient(@NotNull ActorAddress backendAddr,
                            @NotNull String operationId,
                            @NotNull IoConsumer<ArgsWriter> argsWriter,
                            @NotNull IoFunction<ReturnValueReader, T> reader) {
        // The Brain is looked up at construction time from ExecutionContext.currentActor(), not
        // when collect later runs the send.
        Brain brain = ActorAccess.context(ExecutionContext.currentActor());
        this.reader = reader;
        this.requestSender = () -> sendRequest(backendAddr, operationId, brain, argsWriter);
    }

    @Override
    public void handleConnection(@NotNull ChannelTransmitter transmitter, @Nullable Object metadata) {
        assert subscriber != null : "subscriber must be initialized in collect(Subscriber)";
        // The transmitter must be stored before handleSubscribe, because the subscriber may call
        // request from inside it and request requires a transmitter.
        this.transmitter = transmitter;
        subscriber.handleSubscribe(this);
    }

    @Override
    public void handleMessage(@NotNull Object message, boolean isFinal) {
        assert subscriber != null : "subscriber must be initialized in collect(Subscriber)";
        assert message instanceof DownstreamUpdate : "DownstreamServer must only send StreamUpdate messages";
        IByteList content = ((DownstreamUpdate) message).content();
        try {
            // A null content carries no value, as in the closing update the server sends on
            // complete. A final message with content yields one last item and then completion.
            if (content != null) {
                subscriber.handleNext(IoUtil.fromBytes(reader, content));
            }
            if (isFinal) {
                subscriber.complete();
            }
        } catch (IOException e) {
            // Decoding errors are rethrown unchecked, since this handler method declares no
            // IOException.
            throw new IllegalStateException("Value cannot be materialized", e);
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        assert subscriber != null : "subscriber must be initialized in collect(Subscriber)";
        subscriber.failure(failure);
    }

    @Override
    public void collect(Subscriber<T> subscriber) {
        Objects.requireNonNull(subscriber);
        // A second subscriber is refused here because the field is already set.
        Checks.checkStateNull(this.subscriber, "A publisher only accepts exactly one subscriber!");
        assert requestSender != null : "requestSender must be initialized in constructor";
        // The subscriber is stored before the request goes out, so that channel callbacks can
        // always find it.
        this.subscriber = subscriber;
        try {
            this.requestSender.run();
            // This is reached only if run succeeds. After a failed send the subscriber stays set,
            // and any later collect fails the check above.
            this.requestSender = null;
        } catch (IOException e) {
            throw new IllegalStateException("Method arguments cannot be beamed", e);
        }
    }

    @Override
    public void request(int amount) {
        Checks.checkStateNotNull(transmitter, "Not ready. Wait for Subscriber.handleSubscribe(...)");
        // For example, request(3) sends a non-final DownstreamWindowUpdate(3), which the server
        // passes to its publisher's request(3).
        transmitter.send(new DownstreamWindowUpdate(amount), /*isFinal */ false);
    }

    @Override
    public void cancel() {
        Checks.checkStateNotNull(transmitter, "Not ready. Wait for Subscriber.handleSubscribe(...)");
        // A zero window is sent as the final message. The server treats any final window update as
        // a cancel, whatever its amount.
        transmitter.send(new DownstreamWindowUpdate(0), /*isFinal */ true);
    }

    private void sendRequest(@NotNull ActorAddress backendAddr,
                             @NotNull String operationId,
                             @NotNull Brain brain,
                             @NotNull IoConsumer<ArgsWriter> argsWriter) throws IOException {
        // The arguments are serialized to bytes now, together with the source info the Brain
        // reports for backendAddr. This object is passed as the channel's handler.
        RequestData<DownstreamRequest> request = new RequestData<>(backendAddr, operationId,
                new DownstreamRequest(brain.getSourceInfo(backendAddr), IoUtil.toBytes(argsWriter)));
        brain.endpoint().requestChannel(request, this);
    }
}
