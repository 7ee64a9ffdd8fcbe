/*
 * Serves a remote observe call against a local actor. The constructor claims eventId with the
 * stage. If the id is free, it opens a local channel carrying an ObserveRequest; if not, it
 * replies with a bad-request failure. Once connected, it sends an OK response and then the initial
 * event, and afterwards relays each ObserveUpdate as an Event tagged with eventId. unobserve
 * removes the remote listener and closes the local channel. If the channel is not connected yet,
 * the unobserved flag delays that close, and handleConnection and unobserve both lock on the
 * handler.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.OutboundChannelHandler;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._communication.message.ObserveResponse;
import com.calnolio.actor_stage._communication.message.ObserveUpdate;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._call.ChangeObserveCall;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.actor_stage.message._response.ResponseFailed;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards a remote observe call to a local actor and relays its events back to the remote peer.
 */
@EnhancedBySuperJava
final class OutboundObserveHandler implements OutboundChannelHandler {

    @NotNull private final RemoteStage stage;
    @NotNull private final ActorAddress sourceAddress;
    @NotNull private final ActorAddress targetAddress;
    private final long messageNo;
    private final long revision;
    @NotNull private final String eventId;

    /**
     * Null until handleConnection runs; read and written under the handler's lock together with
     * unobserved.
     */
    @Nullable private ChannelTransmitter transmitter;
    /**
     * Set only when unobserve runs before handleConnection has supplied a transmitter.
     */
    private boolean unobserved;

    OutboundObserveHandler(@NotNull RemoteStage stage, @NotNull ChangeObserveCall cc) {
        this.stage = stage;
        this.sourceAddress = cc.sourceAddress();
        this.targetAddress = cc.targetAddress();
        this.messageNo = cc.messageNo();
        this.revision = cc.revision();
        this.eventId = cc.eventId();

        // registerRemoteListener returns false when eventId is already taken; the caller then gets
        // an error reply and no local channel is opened.
        if (stage.registerRemoteListener(eventId, this)) {
            stage.getLocalEndpoint().requestChannelLocalOnly(
                new RequestData<>(cc.targetAddress(), cc.operationId(),
                    new ObserveRequest(cc.oldCollectionRevision(),
                        new SourceInfo(cc.avatar(), cc.sourceAddress(), cc.revision()), cc.args())),
                this
            );
        } else  {
            stage.sendMessage(ResponseFailed.of(cc, Failure.badRequest("eventId collision")));
        }
    }

    // initial observation set up:
    @Override
    public void handleConnection(@NotNull ChannelTransmitter transmitter, @Nullable Object context) {
        assert context instanceof ObserveResponse;

        // Pairs with the synchronized unobserve: a concurrent unobserve either sees the
        // transmitter or has already set unobserved before this block reads it.
        synchronized (this) {
            this.transmitter = transmitter;
            if (unobserved) {
                // We got unobserved before the observe request was finished. Now that we have a transmitter,
                // we can actually carry out the unobserve.
                this.transmitter.send(IByteList.of(), true);
            } else {
                stage.sendMessage(okResponse()); // Observe request was OK. Notify remote peer and send initial event.
                stage.sendMessage(eventFrom(((ObserveResponse) context).initialEvent()));
            }
        }
    }

    @Override
    public void handleMessage(@NotNull Object message, boolean isLast) {
        assert !isLast;
        assert message instanceof ObserveUpdate;
        // Each update goes out as an Event with the same eventId, which the remote side uses to
        // find the matching listener.
        stage.sendMessage(eventFrom(((ObserveUpdate) message).event()));
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        // A local failure removes the listener and reports the failure with the call's revision
        // and messageNo.
        stage.removeRemoteListener(eventId);
        stage.sendMessage(failureResponse(failure));
    }

    synchronized void unobserve() {
        stage.removeRemoteListener(eventId);

        // An unobserve() call can happen before the connection is established.
        // In this case, store it in a boolean variable, and only trigger unobserving after initial connection.
        if (transmitter == null) {
            unobserved = true;
        } else {
            // An empty payload with isLast set to true closes the local channel.
            transmitter.send(IByteList.of(), true);
        }
    }

    private @NotNull ResponseOK okResponse() {
        // Carries an empty return value; the OK only confirms the observation, and the data
        // follows in separate Event messages.
        return new ResponseOK(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, sourceAddress, messageNo, IByteList.of(), null);
    }

    private @NotNull ResponseFailed failureResponse(@NotNull Failure failure) {
        return new ResponseFailed(targetAddress, revision, sourceAddress, messageNo, failure, null);
    }

    private @NotNull Event eventFrom(@NotNull IByteList value) {
        return new Event(targetAddress, Message.REVISION_IF_NOT_SUPPORTED, eventId, value);
    }
}
