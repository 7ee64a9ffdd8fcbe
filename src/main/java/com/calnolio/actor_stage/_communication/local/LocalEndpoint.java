/*
 * Sends requests to actors over the Vert.x event bus and hands incoming requests to registered
 * handlers. A request goes to a per-actor, per-operation topic when the target is on the local
 * stage, or to a per-alias remote topic otherwise; the LocalOnly variants always use the per-actor
 * topic. Plain replies come back through ResponseCallback, channel handshakes through
 * ChannelResponseHandler, and incoming messages are wrapped in Request objects. Consumers, pending
 * callbacks and requests all register closers with the shared LocalChannelManager. Each callback
 * uses an atomic flag so that only the first of the response or the close call reaches the
 * handler. close shuts the manager down.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Result;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.OutboundChannelHandler;
import com.calnolio.actor_stage._communication.local.message.ChannelAckMessage;
import com.calnolio.actor_stage._communication.local.message.RequestMessage;
import com.calnolio.actor_stage._communication.local.message.ResponseMessage;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class LocalEndpoint implements AutoCloseable {
    /**
     * Called in RunContext.NONE for each request arriving on a listened topic; a Throwable it
     * throws is turned into an error reply.
     */
    @EnhancedBySuperJava
    @FunctionalInterface
    public interface RequestHandler {
        void handleRequest(@NotNull Request<?> request);
    }

    /**
     * Receives the outcome of a plain request: the reply message, the failure sent by the target,
     * a failure derived from the event bus error, or the local shutdown failure.
     */
    @EnhancedBySuperJava
    @FunctionalInterface
    public interface ResponseHandler {
        void handleResponse(@NotNull Result<Object> result);
    }

    @EnhancedBySuperJava
    public final class Registration {
        @NotNull
        private final MessageConsumer<?> consumer;

        private Registration(@NotNull MessageConsumer<?> consumer) {
            this.consumer = consumer;
        }

        public void close() {
            consumer.unregister();
            runtime.unregisterCloseable(consumer);
        }
    }

    @NotNull
    private final LocalChannelManager runtime;

    public LocalEndpoint(@NotNull EndpointConfig config) {
        this.runtime = new LocalChannelManager(config);
    }

    /**
     * Registers the manager's own event bus consumer; the constructor does not call it.
     */
    public void init() {
        runtime.registerConsumer();
    }

    @NotNull
    public Registration listenForRequests(@NotNull ActorAddress address, @NotNull String operationId,
                                          @NotNull RequestHandler handler) {
        // localConsumer keeps the registration on this node only, and each arriving message goes
        // through dispatchRequest. An operation id containing ':' makes Topics throw
        // IllegalArgumentException.
        return registerConsumer(runtime.getConfig().getEventBus()
                .localConsumer(
                        Topics.requestTopic(address, operationId),
                        (Message<RequestMessage> msg) -> dispatchRequest(handler, msg)
                ));
    }

    @NotNull
    public Registration listenForRemoteRequests(@NotNull String stageAlias, @NotNull RequestHandler handler) {
        // Receives requests addressed to this stage alias, whatever their operation id; senders
        // use this topic when the target is not a local stage address.
        return registerConsumer(runtime.getConfig().getEventBus()
                .localConsumer(
                        Topics.remoteTopic(stageAlias),
                        (Message<RequestMessage> msg) -> dispatchRequest(handler, msg)
                ));
    }

    public void request(@NotNull RequestData<?> data, @NotNull ResponseHandler handler) {
        ActorAddress actorAddress = data.actorAddress();
        String topic;
        // For a local target with operation id "get" the topic is "request:" + path + ":get"; for
        // a remote target with alias "s1" it is "remote:s1". No channel address is attached, which
        // marks the request as plain for the receiving Request.
        if (actorAddress.isLocalStageAddress()) {
            topic = Topics.requestTopic(actorAddress, data.operationId());
        } else {
            topic = Topics.remoteTopic(actorAddress.remoteStageAlias());
        }
        // The caller's run context is captured here so the response handler later runs in that
        // same context.
        runtime.getConfig().getEventBus()
                .request(
                        topic,
                        new RequestMessage(null, data),
                        LocalChannelManager.deliveryOptions,
                        new ResponseCallback(
                                runtime.getConfig().currentRunContext(),
                                handler,
                                actorAddress,
                                data.operationId(),
                                false
                        )
                );
    }

    /**
     * Like request, but it always targets the per-actor topic even for a non-local address, so a
     * missing consumer is reported as destination not found.
     */
    public void requestLocalOnly(@NotNull RequestData<?> data, @NotNull ResponseHandler handler) {
        ActorAddress actorAddress = data.actorAddress();
        runtime.getConfig().getEventBus()
                .request(
                        Topics.requestTopic(actorAddress, data.operationId()),
                        new RequestMessage(null, data),
                        LocalChannelManager.deliveryOptions,
                        new ResponseCallback(
                                runtime.getConfig().currentRunContext(),
                                handler,
                                actorAddress,
                                data.operationId(),
                                true
                        )
                );
    }

    public void requestChannel(@NotNull RequestData<?> data, @NotNull OutboundChannelHandler handler) {
        ActorAddress actorAddress = data.actorAddress();
        // A fresh address for this side of the channel travels in the request so that the acceptor
        // can reach back to it.
        ChannelAddress replyChannelAddress = runtime.newChannelAddress();

        RunContext channelRequestContext = runtime.getConfig().currentRunContext();
        // Channel responses are always handled in RunContext.NONE, so requesting a channel from
        // any other context throws IllegalStateException.
        if (channelRequestContext != RunContext.NONE) {
            throw new IllegalStateException("Channel requested from run context other than RunContext.NONE: " + channelRequestContext);
        }

        String topic;
        if (actorAddress.isLocalStageAddress()) {
            topic = Topics.requestTopic(actorAddress, data.operationId());
        } else {
            topic = Topics.remoteTopic(actorAddress.remoteStageAlias());
        }
        runtime.getConfig().getEventBus()
                .request(
                        topic,
                        new RequestMessage(replyChannelAddress, data),
                        LocalChannelManager.deliveryOptions,
                        new ChannelResponseHandler(
                                replyChannelAddress,
                                handler,
                                actorAddress,
                                data.operationId(),
                                false
                        )
                );
    }

    /**
     * Channel counterpart of requestLocalOnly: the same run context check, but always the
     * per-actor topic, with localOnly set for failure messages.
     */
    public void requestChannelLocalOnly(@NotNull RequestData<?> data, @NotNull OutboundChannelHandler handler) {
        ActorAddress actorAddress = data.actorAddress();
        ChannelAddress replyChannelAddress = runtime.newChannelAddress();

        RunContext channelRequestContext = runtime.getConfig().currentRunContext();
        if (channelRequestContext != RunContext.NONE) {
            throw new IllegalStateException("Channel requested from run context other than RunContext.NONE: " + channelRequestContext);
        }

        String topic = Topics.requestTopic(actorAddress, data.operationId());
        runtime.getConfig().getEventBus()
                .request(
                        topic,
                        new RequestMessage(replyChannelAddress, data),
                        LocalChannelManager.deliveryOptions,
                        new ChannelResponseHandler(
                                replyChannelAddress,
                                handler,
                                actorAddress,
                                data.operationId(),
                                true
                        )
                );
    }

    @Override
    public void close() {
        // Shuts down the shared manager, with which consumers, pending callbacks and unanswered
        // requests registered their closers.
        runtime.shutdown();
    }

    @NotNull
    private Registration registerConsumer(@NotNull MessageConsumer<?> consumer) {
        // The consumer's unregister method becomes its closer in the manager; Registration.close
        // later unregisters it directly and removes that entry.
        runtime.registerCloseable(consumer, consumer::unregister);
        return new Registration(consumer);
    }

    private void dispatchRequest(@NotNull RequestHandler handler, @NotNull Message<RequestMessage> message) {
        // The handler always runs in RunContext.NONE. Any Throwable it throws is logged as a bug
        // and sent back as an error failure; if the handler had already answered, fail does
        // nothing because a Request answers only once.
        runtime.getConfig().runTask(RunContext.NONE, () -> {
            Request<?> request = new Request<>(runtime, message);
            try {
                handler.handleRequest(request);
            } catch (Throwable e) {
                request.fail(Failure.error(runtime.getConfig().logger().logBug(e)));
            }
        });
    }

    @NotNull
    private Failure toFailure(@NotNull Throwable failureCause, @NotNull ActorAddress actorAddress,
                              @NotNull String operationId, boolean localOnly) {
        // Only a NO_HANDLERS reply maps to not found. With localOnly or a local address the
        // per-actor topic had no consumer; otherwise no stage listens on the remote alias. Any
        // other cause, such as a timeout, is logged as a bug and returned as an error failure.
        if (failureCause instanceof ReplyException) {
            ReplyException replyException = (ReplyException) failureCause;
            if (replyException.failureType() == ReplyFailure.NO_HANDLERS) {
                if (localOnly || actorAddress.isLocalStageAddress()) {
                    return Failure.notFound(String.format(
                            "Destination not found; address: %s; operationId: %s",
                            actorAddress,
                            operationId
                    ));
                } else {
                    return Failure.notFound(String.format(
                            "Remote stage alias of destination not found; address: %s; operationId: %s",
                            actorAddress,
                            operationId
                    ));
                }
            }
        }
        return Failure.error(runtime.getConfig().logger().logBug(failureCause));
    }

    @EnhancedBySuperJava
    private static final class ChannelSender implements ChannelTransmitter {
        @NotNull
        private final ChannelSession channel;

        private ChannelSender(@NotNull ChannelSession channel) {
            this.channel = channel;
        }

        @Override
        public void send(@NotNull Object message, boolean complete) {
            channel.send(message, complete);
        }

        @Override
        public void fail(@NotNull Failure failure) {
            channel.fail(failure);
        }
    }

    @EnhancedBySuperJava
    private final class ResponseCallback implements LocalChannelManager.Closer, Handler<AsyncResult<Message<ResponseMessage>>> {
        @NotNull
        private final RunContext runContext;
        @NotNull
        private final ResponseHandler handler;
        @NotNull
        private final ActorAddress address;
        @NotNull
        private final String operationId;
        private final boolean localOnly;
        @NotNull
        private final AtomicBoolean completed = new AtomicBoolean();

        private ResponseCallback(@NotNull RunContext runContext, @NotNull ResponseHandler handler,
                                 @NotNull ActorAddress address, @NotNull String operationId, boolean localOnly) {
            this.runContext = runContext;
            this.handler = handler;
            this.address = address;
            this.operationId = operationId;
            this.localOnly = localOnly;
            runtime.registerCloseable(this, this);
        }

        @Override
        public void handle(AsyncResult<Message<ResponseMessage>> result) {
            if (!completed.getAndSet(true)) {
                // Removes itself from the manager before running the task, so the manager no
                // longer holds an answered request.
                runtime.unregisterCloseable(this);
                runtime.getConfig().runTask(runContext, () -> {
                    if (result.succeeded()) {
                        ResponseMessage responseMessage = result.result().body();
                        // A reply with no failure counts as success even if its message is null; a
                        // failed reply never carries a channel address.
                        if (responseMessage.failure() == null) {
                            handler.handleResponse(Result.ok(responseMessage.message()));
                        } else {
                            assert responseMessage.channelAddress() == null;
                            handler.handleResponse(Result.failed(responseMessage.failure()));
                        }
                    } else {
                        assert result.failed();
                        // Event bus failures, such as no consumer on the topic, are translated by
                        // toFailure.
                        handler.handleResponse(Result.failed(toFailure(result.cause(), address, operationId, localOnly)));
                    }
                });
            }
        }

        @Override
        public void close() {
            // Shutdown is reported only if no response came first; a response arriving afterwards
            // finds the flag already set and is ignored.
            if (!completed.getAndSet(true)) {
                runtime.getConfig().runTask(runContext, () ->
                        handler.handleResponse(Result.failed(runtime.getConfig().localShutdownFailure())));
            }
        }
    }

    @EnhancedBySuperJava
    private final class ChannelResponseHandler implements LocalChannelManager.Closer, Handler<AsyncResult<Message<ResponseMessage>>> {
        @NotNull
        private final ChannelAddress channelAddress;
        @NotNull
        private final OutboundChannelHandler handler;
        @NotNull
        private final ActorAddress address;
        @NotNull
        private final String operationId;
        private final boolean localOnly;
        @NotNull
        private final AtomicBoolean completed = new AtomicBoolean();

        private ChannelResponseHandler(@NotNull ChannelAddress channelAddress, @NotNull OutboundChannelHandler handler,
                                       @NotNull ActorAddress address, @NotNull String operationId, boolean localOnly) {
            this.channelAddress = channelAddress;
            this.handler = handler;
            this.address = address;
            this.operationId = operationId;
            this.localOnly = localOnly;
            runtime.registerCloseable(this, this);
        }

        @Override
        public void handle(AsyncResult<Message<ResponseMessage>> result) {
            // A response arriving after completion, for example after close has reported shutdown,
            // is answered with RESET so that the acceptor closes the session it opened; a failed
            // one needs no answer.
            if (completed.getAndSet(true)) {
                // a second channel response
                if (result.succeeded()) {
                    result.result().reply(ChannelAckMessage.RESET, LocalChannelManager.deliveryOptions);
                }
            } else {
                // the first channel response
                runtime.unregisterCloseable(this);
                runtime.getConfig().runTask(RunContext.NONE, () -> {
                    if (result.succeeded()) {
                        ResponseMessage responseMessage = result.result().body();
                        if (responseMessage.failure() == null) {
                            // A successful channel response must carry the acceptor's channel
                            // address, which becomes the peer of the new session.
                            assert responseMessage.channelAddress() != null;

                            ChannelSession session = new ChannelSession(
                                    runtime,
                                    channelAddress,
                                    responseMessage.channelAddress(),
                                    handler
                            );
                            // The acceptor keeps its session on OK and closes it on RESET or a
                            // failed reply. OK is sent only once the session is registered, since
                            // the acceptor holds its messages until then.
                            result.result().reply(ChannelAckMessage.OK, LocalChannelManager.deliveryOptions);

                            // errors in handler initialisation fail the channel
                            try {
                                // The handler receives a transmitter for the session and the
                                // acceptor's response message. The session is activated only after
                                // the handler returns, and any Throwable from either call fails
                                // the session instead of escaping the task.
                                handler.handleConnection(
                                        new ChannelSender(session),
                                        responseMessage.message()
                                );
                                session.activate();
                            } catch (Throwable e) {
                                session.fail(e);
                            }
                        } else {
                            assert responseMessage.channelAddress() == null;
                            // The acceptor answered with fail, so no session is created and no
                            // acknowledgement is sent.
                            handler.handleFailure(responseMessage.failure());
                        }
                    } else {
                        assert result.failed();
                        handler.handleFailure(toFailure(result.cause(), address, operationId, localOnly));
                    }
                });
            }
        }

        @Override
        public void close() {
            if (!completed.getAndSet(true)) {
                runtime.getConfig().runTask(RunContext.NONE, () -> handler.handleFailure(runtime.getConfig().localShutdownFailure()));
            }
        }
    }
}
