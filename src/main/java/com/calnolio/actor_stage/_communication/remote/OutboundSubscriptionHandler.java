/*
 * Serves a remote subscription against a local actor's downstream channel. The constructor
 * registers under a SubscriptionKey, then opens a local channel; if the key is already taken, it
 * replies with a ResponseFailed instead. Once connected, it confirms with an empty ResponseOK.
 * After that, each DownstreamUpdate with content becomes a ResponseOK that carries the original
 * messageNo and subscriberId, and the last update adds a PublishCompleteMessage. Remote
 * SubscriptionRequestMessage and SubscriptionCancelMessage arrive through handleRemoteMessage and
 * become window updates on the local transmitter. Completion, local failure and cancel each
 * unregister the key.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.OutboundChannelHandler;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.DownstreamUpdate;
import com.calnolio.actor_stage._communication.message.DownstreamWindowUpdate;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._call.SubscribeMessage;
import com.calnolio.actor_stage.message._internal.AbstractSubscriptionMessage;
import com.calnolio.actor_stage.message._internal.PublishCompleteMessage;
import com.calnolio.actor_stage.message._internal.SubscriptionCancelMessage;
import com.calnolio.actor_stage.message._internal.SubscriptionRequestMessage;
import com.calnolio.actor_stage.message._response.ResponseFailed;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
final class OutboundSubscriptionHandler implements OutboundChannelHandler, RemoteStage.SubscriptionHandler {

    @NotNull private final RemoteStage stage;
    @NotNull private final ActorAddress sourceAddress;
    @NotNull private final ActorAddress targetAddress;
    @NotNull private final String operationId;
    private final long messageNo;
    @NotNull private final Uuid subscriberId;

    @Nullable // initialized in handleConnection
    private ChannelTransmitter localTransmitter;

    OutboundSubscriptionHandler(@NotNull RemoteStage stage, @NotNull SubscribeMessage msg) {
        this.stage = stage;
        this.sourceAddress = msg.sourceAddress();
        this.targetAddress = msg.targetAddress();
        this.operationId = msg.operationId();
        this.messageNo = msg.messageNo();
        this.subscriberId = msg.subscriberId();

        // Returns false when a handler is already registered under the same key; the caller then
        // gets a failure and no local channel is opened.
        if (stage.registerSubscriptionHandler(subscriptionKey(), this)) {
            stage.getLocalEndpoint().requestChannelLocalOnly(
                new RequestData<>(msg.targetAddress(), msg.operationId(),
                    new DownstreamRequest(new SourceInfo(msg.avatar(), msg.sourceAddress(), msg.revision()), msg.args())),
                this
            );
        } else {
            // The failure carries subscriberId and messageNo so the remote side can match it to
            // the subscribe call it sent.
            stage.sendMessage(new ResponseFailed(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, messageNo,
                Failure.badRequest("subscriberId conflict"), subscriberId));
        }
    }

    @Override
    public void handleConnection(@NotNull ChannelTransmitter transmitter, @Nullable Object context) {
        assert localTransmitter == null : "handleConnection(...) must be called at most once";
        localTransmitter = transmitter;

        // The empty OK answers the subscribe call; the data arrives in later responses.
        stage.sendMessage(new ResponseOK(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, messageNo, IByteList.of(), subscriberId));
    }

    @Override
    public void handleMessage(@NotNull Object msg, boolean isLast) {
        assert localTransmitter != null : "localTransmitter must be initialized in handleConnection(...)";
        assert msg instanceof DownstreamUpdate : "DownstreamServer must only send StreamUpdate messages";

        DownstreamUpdate msgTyped = (DownstreamUpdate) msg;

        // Content may be null, for example on a final update that only closes the stream; then
        // only the completion message is sent.
        if (msgTyped.content() != null) {
            stage.sendMessage(new ResponseOK(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, messageNo, msgTyped.content(),
                subscriberId));
        }

        if (isLast) {
            // Unregistering before sending completion means later remote messages for this
            // subscription no longer reach this handler.
            unregister();
            stage.sendMessage(new PublishCompleteMessage(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, subscriberId, messageNo));
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        unregister();
        stage.sendMessage(new ResponseFailed(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, messageNo, failure, subscriberId));
    }

    @Override
    public void handleRemoteMessage(@NotNull AbstractSubscriptionMessage message) {
        // Credit or a cancel before the connection exists is rejected with an exception instead of
        // being buffered.
        Checks.checkStateNotNull(localTransmitter, "The connection has not been accepted yet");
        if (message instanceof SubscriptionRequestMessage) {
            SubscriptionRequestMessage msgTyped = (SubscriptionRequestMessage) message;
            // Remote credit is passed to the local publisher as a non-final window update with the
            // same amount.
            localTransmitter.send(new DownstreamWindowUpdate(msgTyped.amount()), false);
        }
        else if (message instanceof SubscriptionCancelMessage) {
            unregister();
            // A cancel is delivered as a final window update of zero, after the key has been
            // removed.
            localTransmitter.send(new DownstreamWindowUpdate(0), true);
        }
        else {
            throw new IllegalStateException("Unexpected message");
        }
    }

    private RemoteStage.@NotNull SubscriptionKey subscriptionKey() {
        // Matches the operationId + "/" + subscriberId string that the inbound side puts in
        // follow-up messages. For example, operation feed with subscriber u gives the key part
        // feed/u.
        return new RemoteStage.SubscriptionKey(sourceAddress, targetAddress, operationId + "/" + subscriberId);
    }

    private void unregister() {
        stage.unregisterSubscriptionHandler(subscriptionKey(), this);
    }
}
