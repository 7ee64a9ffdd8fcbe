/*
 * Serves a remote Call against a local actor. The constructor passes the call's arguments and
 * source info to the local endpoint. handleResponse turns the result into a ResponseOK or a
 * ResponseFailed sent back to the caller. The reply swaps source and target and keeps the caller's
 * messageNo, so the remote side can match the answer to its call.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Result;
import com.calnolio.actor_stage._communication.local.LocalEndpoint;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.BasicResponse;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage.message._call.Call;
import com.calnolio.actor_stage.message._response.ResponseFailed;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class LocalResponseHandler implements LocalEndpoint.ResponseHandler {

    @NotNull private final RemoteStage stage;
    @NotNull private final ActorAddress sourceAddress;
    @NotNull private final ActorAddress targetAddress;
    private final long revision;
    private final long messageNo;

    LocalResponseHandler(@NotNull RemoteStage stage, @NotNull Call call) {
        this.stage = stage;
        this.sourceAddress = call.sourceAddress();
        this.targetAddress = call.targetAddress();
        this.revision = call.revision();
        this.messageNo = call.messageNo();

        // The request is issued last in the constructor, so every field that handleResponse reads
        // is already set whenever the result arrives.
        stage.getLocalEndpoint().requestLocalOnly(
            new RequestData<>(call.targetAddress(), call.operationId(), new BasicRequest(
                new SourceInfo(call.avatar(), call.sourceAddress(), call.revision()), call.args())),
            this);
    }

    @Override
    public void handleResponse(@NotNull Result<Object> result) {
        if (result.isSucceeded()) {
            // A successful result is cast to BasicResponse, and its own revision is reported. A
            // failure reports the revision carried by the original call instead.
            BasicResponse response = (BasicResponse) Objects.requireNonNull(result.value());
            stage.sendMessage(new ResponseOK(targetAddress, response.revision(), sourceAddress, messageNo,
                    response.returnValue(), null));
        } else {
            stage.sendMessage(new ResponseFailed(targetAddress, revision, sourceAddress, messageNo, result.failure(),
                    null));
        }
    }
}
