/*
 * Bridges a local downstream request to a remote stage using the subscription messages. The
 * constructor registers a response handler under a CallKey and sends a SubscribeMessage carrying a
 * random subscriberId. The first remote response settles pendingRequest by accepting or failing
 * the channel. After that, successful responses become DownstreamUpdate messages and a failure
 * fails the transmitter. Window updates from the local client are forwarded as
 * SubscriptionRequestMessage, and a last message or local failure unregisters the handler and
 * sends a SubscriptionCancelMessage. A remote PublishCompleteMessage closes the channel with a
 * final empty update.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.InboundChannelHandler;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.DownstreamUpdate;
import com.calnolio.actor_stage._communication.message.DownstreamWindowUpdate;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage.message._call.SubscribeMessage;
import com.calnolio.actor_stage.message._internal.PublishCompleteMessage;
import com.calnolio.actor_stage.message._internal.SubscriptionCancelMessage;
import com.calnolio.actor_stage.message._internal.SubscriptionRequestMessage;
import com.calnolio.actor_stage.message._response.BeamableResponse;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages handling of an inbound subscription request.
 */
@EnhancedBySuperJava
final class InboundSubscriptionHandler implements InboundChannelHandler,
                                                  RemoteStage.ResponseHandler {

    @NotNull private final RemoteStage stage;
    @NotNull private final ChannelTransmitter transmitter;
    @NotNull private final ActorAddress remoteAddress;
    @NotNull private final String operationId;
    @NotNull private final SourceInfo sourceInfo;
    /**
     * Fixed for the life of the subscription and part of its CallKey; follow-up request and cancel
     * messages each take a fresh number instead.
     */
    private final long messageNo;
    @NotNull
    private final Uuid subscriberId = Uuid.ofRandom();

    @Nullable
    private Request<DownstreamRequest> pendingRequest;

    InboundSubscriptionHandler(@NotNull RemoteStage stage, @NotNull Request<DownstreamRequest> request) {
        this.stage = stage;
        this.transmitter = Objects.requireNonNull(request.channelTransmitter());
        this.remoteAddress = request.data().actorAddress();
        this.operationId = request.data().operationId();
        this.sourceInfo = request.data().payload().sourceInfo();
        this.messageNo = stage.nextMessageNo();
        this.pendingRequest = request;

        SubscribeMessage subscribe = new SubscribeMessage(sourceInfo.address(), sourceInfo.minRevision(),
            sourceInfo.avatar(), remoteAddress, messageNo, operationId,
            request.data().payload().arguments(), subscriberId);
        // Registering before the send means the reply to the subscribe already has a handler when
        // it comes back.
        stage.registerResponseHandler(subscriptionKey(), this);
        stage.sendMessage(subscribe);
    }

    @Override
    public void handleMessage(@NotNull Object msg, boolean isLast) {
        assert msg instanceof DownstreamWindowUpdate : "DownstreamClient must only send StreamWindowUpdate messages";

        // A last message means the local client closed the stream, so the handler stops listening
        // and tells the remote side to cancel.
        if (isLast) {
            unregister();
            unsubscribe();
        } else {
            DownstreamWindowUpdate msgTyped = (DownstreamWindowUpdate) msg;
            // The client's window amount is forwarded unchanged, under the same combined operation
            // id and subscriberId, with a new message number each time.
            stage.sendMessage(new SubscriptionRequestMessage(
                sourceInfo.address(),
                sourceInfo.minRevision(),
                remoteAddress,
                stage.nextMessageNo(),
                operationId + "/" + subscriberId,
                subscriberId,
                msgTyped.amount()
            ));
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        unregister();
        unsubscribe();
    }

    @Override
    public void handleRemoteMessage(@NotNull BeamableResponse message) {
        // The first response answers the subscribe call. A failure fails the request, and a
        // success accepts the channel with no initial payload. In both cases pendingRequest is
        // cleared, so every later response is handled as a stream item.
        if (pendingRequest != null) {
            if (message.isFailed()) {
                unregister();
                pendingRequest.fail(message.failure());
            } else {
                pendingRequest.acceptChannel(null, this);
            }
            pendingRequest = null;
        } else if (message.isFailed()) {
            // A failure after acceptance ends the stream. Only the registration is removed; no
            // cancel message is sent on this path.
            unregister();
            transmitter.fail(message.failure());
        } else {
            transmitter.send(new DownstreamUpdate(message.returnValue()), false);
        }
    }

    @Override
    public void handleRemoteMessage(@NotNull PublishCompleteMessage message) {
        // Remote completion sends a final DownstreamUpdate with null content and isLast set to
        // true, which closes the local channel.
        unregister();
        transmitter.send(new DownstreamUpdate(null), true);
    }

    private RemoteStage.@NotNull CallKey subscriptionKey() {
        return new RemoteStage.CallKey(sourceInfo.address(), remoteAddress, messageNo);
    }

    private void unsubscribe() {
        stage.sendMessage(new SubscriptionCancelMessage(sourceInfo.address(), sourceInfo.minRevision(), remoteAddress,
            stage.nextMessageNo(), operationId + "/" + subscriberId, subscriberId));
    }

    private void unregister() {
        stage.unregisterResponseHandler(subscriptionKey(), this);
    }
}
