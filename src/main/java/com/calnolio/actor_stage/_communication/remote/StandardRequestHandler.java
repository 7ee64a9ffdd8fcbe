/*
 * Sends a one-shot call to a remote stage and hands its response to a consumer. The general
 * constructor registers under a CallKey of source, target and messageNo before sending, and
 * removes that registration if sending throws. On a response, the handler unregisters first and
 * then passes the response on. The convenience constructor builds a Call from a local BasicRequest
 * with a fresh message number, then replies to or fails that request depending on the response.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.BasicResponse;
import com.calnolio.actor_stage.message._call.AbstractCall;
import com.calnolio.actor_stage.message._call.Call;
import com.calnolio.actor_stage.message._internal.PublishCompleteMessage;
import com.calnolio.actor_stage.message._response.BeamableResponse;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class StandardRequestHandler implements RemoteStage.ResponseHandler {

    @NotNull private final RemoteStage stage;

    @NotNull private final RemoteStage.CallKey key;
    @NotNull private final Consumer<@NotNull BeamableResponse> responseHandler;

    StandardRequestHandler(@NotNull RemoteStage stage, @NotNull Request<BasicRequest> req) {
        this(stage,
                new Call(req.data().payload().sourceInfo().address(), req.data().payload().sourceInfo().minRevision(),
                        req.data().payload().sourceInfo().avatar(), req.data().actorAddress(),
                        stage.nextMessageNo(), req.data().operationId(), req.data().payload().arguments()),
                response -> {
                    // A failed response fails the local request; a successful one replies with the
                    // remote revision and return value wrapped in a BasicResponse.
                    if (response.isFailed()) {
                        req.fail(response.failure());
                    } else {
                        req.reply(new BasicResponse(response.revision(), response.returnValue()));
                    }
                });
    }

    StandardRequestHandler(@NotNull RemoteStage stage, @NotNull AbstractCall call,
                           @NotNull Consumer<@NotNull BeamableResponse> responseHandler) {
        this.stage = stage;
        this.key = new RemoteStage.CallKey(call.sourceAddress(),
                call.targetAddress(), call.messageNo());
        this.responseHandler = responseHandler;

        stage.registerResponseHandler(key, this);
        // If sendMessage throws, the key is released so no handler stays registered for a call
        // that was never sent, and the error still propagates.
        try {
            stage.sendMessage(call);
        } catch (Throwable e) {
            stage.unregisterResponseHandler(key, this);
            throw e;
        }
    }

    @Override
    public void handleRemoteMessage(@NotNull BeamableResponse response) {
        // Unregistering before calling the consumer limits the handler to one response, even if
        // the consumer throws.
        stage.unregisterResponseHandler(key, this);
        responseHandler.accept(response);
    }

    @Override
    public void handleRemoteMessage(@NotNull PublishCompleteMessage message) {
        // A one-shot call has no completion step, so this message is only logged.
        stage.logWarning("Standard request got unexpected response: " + message);
    }
}
