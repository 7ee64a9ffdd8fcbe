/*
 * Bridges two timing gaps on a local channel. Messages sent before the peer has registered are
 * held until peerReady, and messages received before activate are held until the handler may see
 * them. Outgoing traffic is wrapped as Data or Failed and sent straight to the remote address;
 * incoming payloads arrive through handleMessage and are unwrapped in deliver. The closed flag is
 * set once, by closeLocally, which also unregisters the session, so each side sees at most one
 * ending, whatever the mix of complete, fail, closeWith and shutdown.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.channel.ChannelHandler;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One end of a local channel. Messages go to the peer session at the remote address; the peer's
 * messages are handed to the handler in order, in the run context this session was created in.
 * A complete message or a failure from either side ends the channel on both sides.
 */
@EnhancedBySuperJava
final class ChannelSession implements LocalChannelManager.ChannelListener {
    /**
     * A message sent over the channel.
     */
    @EnhancedBySuperJava
    private static final class Data {
        @NotNull
        private final Object message;
        private final boolean complete;

        private Data(@NotNull Object message, boolean complete) {
            this.message = message;
            this.complete = complete;
        }
    }

    /**
     * The sender failed the channel.
     */
    @EnhancedBySuperJava
    private static final class Failed {
        @NotNull
        private final Failure failure;

        private Failed(@NotNull Failure failure) {
            this.failure = failure;
        }
    }

    @NotNull
    private final LocalChannelManager runtime;
    @NotNull
    private final ChannelAddress localAddress;
    @NotNull
    private final ChannelAddress remoteAddress;
    @NotNull
    private final ChannelHandler handler;
    @NotNull
    private final RunContext runContext;
    @NotNull
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Messages received before activate(); null once activated. Used in the run context only.
     */
    @Nullable
    private Queue<Object> received = new ArrayDeque<>();
    /**
     * Messages sent before the peer has its session, held by waitForPeer(); null once it has.
     */
    @Nullable
    private Queue<Object> unsent;

    /**
     * Registered at once, because the peer may send as soon as it knows the address.
     */
    ChannelSession(@NotNull LocalChannelManager runtime, @NotNull ChannelAddress localAddress,
                   @NotNull ChannelAddress remoteAddress, @NotNull ChannelHandler handler) {
        this.runtime = runtime;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.handler = handler;
        // Captured here, so the session must be created in the context in which its handler is
        // meant to be called.
        this.runContext = runtime.getConfig().currentRunContext();
        runtime.registerChannel(localAddress, this);
        runtime.registerCloseable(this, this::closeOnShutdown);
    }

    /**
     * Sending after the channel has ended is ignored. A complete message ends the channel.
     */
    synchronized void send(@NotNull Object message, boolean complete) {
        // A complete message first closes the channel and is posted only if this call did the
        // closing, so a second complete, or a complete after fail, posts nothing. Other messages
        // are posted while the flag is still clear.
        if (complete ? closeLocally() : !closed.get()) {
            post(new Data(message, complete));
        }
    }

    /**
     * Ends the channel and passes the failure to the peer. The local handler is not called.
     */
    synchronized void fail(@NotNull Failure failure) {
        // Only the call that ends the channel posts the failure; a later fail or send is dropped.
        if (closeLocally()) {
            post(new Failed(failure));
        }
    }

    /**
     * Logs the error as a bug and fails the channel with it.
     */
    void fail(@NotNull Throwable error) {
        fail(Failure.error(runtime.getConfig().logger().logBug(error)));
    }

    /**
     * Holds every message sent from now on until peerReady(): the accepting side calls this, since
     * the requester registers its session only when it acknowledges the channel.
     */
    synchronized void waitForPeer() {
        unsent = new ArrayDeque<>();
    }

    /**
     * The peer has registered its session: the held messages are sent in order.
     */
    synchronized void peerReady() {
        // The field is cleared before sending, so later posts go straight to the peer. Without an
        // earlier waitForPeer the queue is null and nothing is sent.
        final Queue<Object> messages = unsent;
        unsent = null;
        while (messages != null && !messages.isEmpty()) {
            runtime.sendDirect(remoteAddress, messages.remove());
        }
    }

    /**
     * Shares the lock with waitForPeer and peerReady, so a message is either queued or sent, and
     * held messages stay ahead of new ones.
     */
    private synchronized void post(@NotNull Object message) {
        if (unsent != null) {
            unsent.add(message);
        } else {
            runtime.sendDirect(remoteAddress, message);
        }
    }

    /**
     * Delivers the messages received so far, and from now on every message as it arrives. Must be
     * called in the run context.
     */
    void activate() {
        // Nulling the field first switches handleMessage to direct delivery. The loop stops once a
        // delivered message has ended the channel, and the rest is discarded.
        final Queue<Object> messages = received;
        received = null;
        while (messages != null && !messages.isEmpty() && !closed.get()) {
            deliver(messages.remove());
        }
    }

    /**
     * Ends the channel on this side only and passes the failure to the handler. Must be called in
     * the run context.
     */
    void closeWith(@NotNull Failure failure) {
        // Only the first ending on this side reaches the handler, so a failure after a complete
        // message is dropped.
        if (closeLocally()) {
            handler.handleFailure(failure);
        }
    }

    @Override
    @NotNull
    public RunContext runContext() {
        return runContext;
    }

    @Override
    public void handleMessage(@Nullable Object payload) {
        // Before activate a payload is only queued, even after closing; activate's loop skips
        // whatever comes after the end.
        if (received != null) {
            received.add(payload);
        } else if (!closed.get()) {
            deliver(payload);
        }
    }

    private void deliver(@Nullable Object payload) {
        try {
            if (payload instanceof Failed) {
                closeWith(((Failed) payload).failure);
            } else {
                final Data data = (Data) payload;
                // A non-final message is passed on as is. A complete one is passed on only if it
                // is what ends this side, so nothing reaches the handler after a final message.
                if (!data.complete || closeLocally()) {
                    handler.handleMessage(data.message, data.complete);
                }
            }
        } catch (RuntimeException e) {
            // A throw from the handler is logged as a bug and fails the channel towards the peer;
            // the local handler is not told. A payload that is neither Data nor Failed, null
            // included, throws ClassCastException above and takes the same path.
            fail(e);
        }
    }

    /**
     * Returns false if the channel had already ended.
     */
    private boolean closeLocally() {
        // getAndSet checks and sets in one step, so of concurrent callers exactly one unregisters
        // and gets true.
        if (closed.getAndSet(true)) {
            return false;
        }
        runtime.unregisterChannel(localAddress);
        runtime.unregisterCloseable(this);
        return true;
    }

    /**
     * On shutdown of the endpoint the peer gets the shutdown failure and the local handler the
     * local shutdown failure.
     */
    private void closeOnShutdown() {
        if (closeLocally()) {
            // The peer's failure is posted from the calling thread, while the local handler call
            // is scheduled into the session's run context like every other handler call.
            post(new Failed(runtime.shutdownFailure()));
            runtime.getConfig().runTask(runContext,
                    () -> handler.handleFailure(runtime.getConfig().localShutdownFailure()));
        }
    }
}
