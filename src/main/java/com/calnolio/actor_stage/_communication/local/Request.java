/*
 * Wraps one incoming event bus message for a request handler and sends its single answer. A plain
 * request is answered with reply or fail; a request carrying a channel address is answered with
 * acceptChannel, which opens a session and waits for the requester's OK or RESET. The replied flag
 * lets only the first of reply, acceptChannel, fail or a manager shutdown send anything, and later
 * ones do nothing. Each answer also removes the request from the manager it registered with on
 * construction.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.InboundChannelHandler;
import com.calnolio.actor_stage._communication.local.message.ChannelAckMessage;
import com.calnolio.actor_stage._communication.local.message.RequestMessage;
import com.calnolio.actor_stage._communication.local.message.ResponseMessage;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.eventbus.Message;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class Request<T> {
    /**
     * Implementation of {@link ChannelTransmitter} which delegates to the {@link ChannelSession}
     * once the channel has been accepted.
     */
    @EnhancedBySuperJava
    private static final class DeferredChannelTransmitter implements ChannelTransmitter {
        /**
         * Stays null until acceptChannel sets it; a handler may hold the transmitter earlier, but
         * send and fail throw IllegalStateException until then.
         */
        @Nullable
        private ChannelSession channel;

        private DeferredChannelTransmitter() {
        }

        private void setChannel(@NotNull ChannelSession channel) {
            // A channel can be set only once.
            Checks.checkStateNull(this.channel);
            this.channel = channel;
        }

        @Override
        public void send(@NotNull Object message, boolean complete) {
            Checks.checkStateNotNull(channel, "You must accept the channel first");
            channel.send(message, complete);
        }

        @Override
        public void fail(@NotNull Failure failure) {
            Checks.checkStateNotNull(channel, "You must accept the channel first");
            channel.fail(failure);
        }
    }

    @NotNull
    private final LocalChannelManager runtime;
    @NotNull
    private final Message<RequestMessage> message;
    @Nullable
    private final DeferredChannelTransmitter channel;
    @NotNull
    private final AtomicBoolean replied = new AtomicBoolean();

    Request(@NotNull LocalChannelManager runtime, @NotNull Message<RequestMessage> message) {
        this.runtime = runtime;
        this.message = message;
        // Non-null exactly when the request carries a reply channel address, which decides whether
        // reply or acceptChannel is allowed.
        this.channel = (message.body().channelAddress() != null) ? new DeferredChannelTransmitter() : null;
        runtime.registerCloseable(this, this::failOnShutdown);
    }

    @NotNull
    public RequestData<T> data() {
        @SuppressWarnings("unchecked") RequestData<T> data = (RequestData<T>) this.message.body().data();
        return data;
    }

    @Nullable
    public ChannelTransmitter channelTransmitter() {
        return channel;
    }

    public void reply(@Nullable Object responseMessage) {
        // This precondition is checked before the replied flag, so calling reply on a channel
        // request throws even after the request was answered.
        Checks.checkStateNull(channel, "Use acceptChannel(...) for channel requests");
        if (!replied.getAndSet(true)) {
            runtime.unregisterCloseable(this);
            message.reply(new ResponseMessage(null, responseMessage, null), LocalChannelManager.deliveryOptions);
        }
    }

    public void acceptChannel(@Nullable Object responseMessage, @NotNull InboundChannelHandler handler) {
        Checks.checkStateNotNull(channel, "Use reply(...) for normal requests");
        if (!replied.getAndSet(true)) {
            runtime.unregisterCloseable(this);
            ChannelAddress responseChannelAddress = runtime.newChannelAddress();
            ChannelSession session = new ChannelSession(
                    runtime,
                    responseChannelAddress,
                    Objects.requireNonNull(message.body().channelAddress()),
                    handler
            );
            // The session is put into waiting and attached to the transmitter before replying, so
            // handleAccepted below can already send. The requester's acknowledgement then decides
            // the outcome: a failed exchange or RESET closes the session with the shutdown failure
            // in its run context, while OK marks the peer ready.
            session.waitForPeer();
            channel.setChannel(session);
            message.replyAndRequest(
                    new ResponseMessage(responseChannelAddress, responseMessage, null),
                    LocalChannelManager.deliveryOptions,
                    ar -> {
                        if (ar.failed() || ar.result().body() == ChannelAckMessage.RESET) {
                            runtime.getConfig().runTask(
                                    session.runContext(),
                                    () -> session.closeWith(runtime.shutdownFailure())
                            );
                        } else {
                            session.peerReady();
                        }
                    }
            );

            // errors in handler initialisation fail the channel
            try {
                // A RuntimeException from handleAccepted or activate fails the session rather than
                // the request, which has already been answered.
                handler.handleAccepted();
                session.activate();
            } catch (RuntimeException e) {
                session.fail(e);
            }
        }
    }

    public void fail(@NotNull Failure failure) {
        if (!replied.getAndSet(true)) {
            runtime.unregisterCloseable(this);
            message.reply(new ResponseMessage(null, null, failure), LocalChannelManager.deliveryOptions);
        }
    }

    public boolean isPayloadInstanceOf(@NotNull Class<?> cls) {
        // Returns false for a null payload.
        return cls.isInstance(data().payload());
    }

    @NotNull
    public <U> Request<U> castPayload(@NotNull Class<? extends U> cls) {
        // Class.cast throws ClassCastException when the payload is not an instance, but lets a
        // null payload through; the same object is returned under the new type.
        cls.cast(data().payload()); // runtime check

        @SuppressWarnings("unchecked") Request<U> converted = (Request<U>) this;
        return converted;
    }

    private void failOnShutdown() {
        fail(runtime.shutdownFailure());
    }
}
