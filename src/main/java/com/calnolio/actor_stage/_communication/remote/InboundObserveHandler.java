/*
 * Bridges a local observe request onto a remote stage. The constructor registers an event listener
 * and a response handler, then sends an OBSERVE change call. Remote events arrive through
 * handleRemoteMessage(Event): the first one accepts the local channel with an ObserveResponse, and
 * later ones are pushed to the transmitter as ObserveUpdate messages. The observing flag decides
 * whether the request or the channel transmitter gets events and failures. A failed remote
 * response removes both registrations and fails whichever side is current. A message or failure on
 * the local channel calls unobserve, which removes the registrations and sends an UNOBSERVE call.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.InboundChannelHandler;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._communication.message.ObserveResponse;
import com.calnolio.actor_stage._communication.message.ObserveUpdate;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._call.ChangeObserveCall;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.actor_stage.message._internal.PublishCompleteMessage;
import com.calnolio.actor_stage.message._response.BeamableResponse;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Manages handling of an inbound observe request.
 */
@EnhancedBySuperJava
final class InboundObserveHandler implements InboundChannelHandler,
        RemoteStage.RemoteEventListener, RemoteStage.ResponseHandler {

    @NotNull private final RemoteStage stage;
    @NotNull private final Request<ObserveRequest> request;
    @NotNull private final ChannelTransmitter transmitter;
    @NotNull private final SourceInfo sourceInfo;
    /**
     * Drawn once from the stage and used in the CallKey, so registering and later unregistering
     * the response handler both use the same key.
     */
    private final long messageNo;
    /**
     * Random id that ties incoming remote Event messages to this listener; the UNOBSERVE call
     * reuses it so the remote side can match the observation.
     */
    @NotNull private final String eventId;

    /**
     * False until the first event or failure has gone to the request; after that the open
     * channel's transmitter is the target. Nothing sets it back to false.
     */
    private boolean observing;

    InboundObserveHandler(@NotNull RemoteStage stage, @NotNull Request<ObserveRequest> req) {
        // Every later update goes through this transmitter, so a request without one fails here,
        // before anything is registered or sent.
        this.transmitter = Objects.requireNonNull(req.channelTransmitter());
        this.stage = stage;
        this.request = req;
        this.sourceInfo = req.data().payload().sourceInfo();
        this.messageNo = stage.nextMessageNo();
        this.eventId = Brain.createRandomEventId();

        var changeRequest = new ChangeObserveCall(sourceInfo.address(), sourceInfo.minRevision(),
                sourceInfo.avatar(), req.data().actorAddress(), messageNo, req.data().operationId(),
                req.data().payload().arguments(), eventId, req.data().payload().knownRevision(),
                ChangeObserveCall.ChangeObserveType.OBSERVE);

        // Both registrations come before sendMessage, so any event or response that the call
        // produces already has a handler to reach.
        stage.registerEventListener(sourceInfo.address(), sourceInfo.minRevision(), req.data().actorAddress(),
                eventId, this);
        stage.registerResponseHandler(subscriptionKey(), this);
        stage.sendMessage(changeRequest);
    }

    @Override
    public void handleMessage(@NotNull Object msg, boolean isLast) {
        // Any message from the local channel ends the observation. unobserve runs first, so even a
        // non-final message removes the registrations before the exception is thrown.
        unobserve();

        if (!isLast) {
            throw new IllegalStateException("Unexpected message");
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        unobserve();
    }

    @Override
    public void handleRemoteMessage(@NotNull Event msg) {
        if (observing) {
            transmitter.send(new ObserveUpdate(msg.eventValue()), false);
        } else {
            observing = true;
            // the first event is delivered together with accepting the channel
            request.acceptChannel(new ObserveResponse(Message.REVISION_IF_NOT_SUPPORTED, msg.eventValue()), this);
        }
    }

    @Override
    public void handleRemoteMessage(@NotNull BeamableResponse message) {
        // Successful responses are ignored, because the first event confirms the observation. A
        // failed one ends it, so the event listener is unregistered as well.
        if (message.isFailed()) {
            stage.unregisterResponseHandler(subscriptionKey(), this);
            stage.unregisterEventListener(sourceInfo.address(), sourceInfo.minRevision(),
                    request.data().actorAddress(), eventId, this);
            // failObservers chooses between the request and the open channel depending on whether
            // the first event was already delivered.
            failObservers(message.failure());
        }
    }

    @Override
    public void handleRemoteMessage(@NotNull PublishCompleteMessage message) {
        // Observation has no completion step, so this message is only logged.
        stage.logWarning("Observe request got unexpected response: " + message);
    }

    /**
     * If a failure comes before any event, the request itself is failed and the channel is never
     * accepted; after the first event the open channel is failed instead. Setting observing here
     * sends any later failure to the transmitter.
     */
    private void failObservers(@NotNull Failure failure) {
        if (observing) {
            transmitter.fail(failure);
        } else {
            observing = true;
            request.fail(failure);
        }
    }

    private void unobserve() {
        stage.unregisterResponseHandler(subscriptionKey(), this);
        // The UNOBSERVE call gets a fresh message number, no arguments and a known revision of -1,
        // but keeps operationId and eventId so the remote side can identify which observation to
        // drop.
        var changeRequest = new ChangeObserveCall(sourceInfo.address(), sourceInfo.minRevision(),
                sourceInfo.avatar(), request.data().actorAddress(), stage.nextMessageNo(), 
                request.data().operationId(), IByteList.of(), eventId, -1,
                ChangeObserveCall.ChangeObserveType.UNOBSERVE);
        stage.unregisterEventListener(sourceInfo.address(), sourceInfo.minRevision(), request.data().actorAddress(),
                eventId, this);
        stage.sendMessage(changeRequest);
    }

    /**
     * Rebuilt on every call; registration and unregistration still match because the key is made
     * only from final fields.
     */
    private RemoteStage.@NotNull CallKey subscriptionKey() {
        return new RemoteStage.CallKey(sourceInfo.address(), request.data().actorAddress(), messageNo);
    }
}
