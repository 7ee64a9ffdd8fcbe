package com.calnolio.actor_stage._observe;

import com.calnolio.actor.Actor;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async._stageintegration.AbstractDelegatingPromise;
import com.calnolio.actor.async._stageintegration.InternalPromise;
import com.calnolio.actor.async.observe.ObserveErrorHandler;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.binding.State;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.local.channel.OutboundChannelHandler;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._communication.message.ObserveResponse;
import com.calnolio.actor_stage._communication.message.ObserveUpdate;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage._internal.ExecutionContext;
import com.calnolio.actor_stage._observe.strategy.ObserveStrategy;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.WObject;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.log.records.LogRecord;
import com.calnolio.objectbase.txn.ManagedTxn;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Promise} for an observed collection. The collection is created up
 * front, filled when the initial value arrives and then kept up to date
 * through a replication channel. The channel is opened when a listener is
 * attached and closed after too many events arrive without listeners.
 */
@EnhancedBySuperJava
final class ObservePromiseImpl<R extends RCollection, W, I, X extends
        ChangeEventReplication, C extends ChangeEvent<?, X>> extends
        AbstractDelegatingPromise<R> implements ObserveCache.ClosableObservable<R>, OutboundChannelHandler {
    /**
     * Maximum time in milliseconds to wait for a pending retrieval after
     * unobserve was started
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Maximum number of events applied while no listener is attached; once
     * it is exceeded, the channel is closed.
     */
    private static final int MAX_STRAY_EVENTS = 10;

    /**
     * Key used for comparing observes with the cache
     */
    private final ObserveKey key;

    /**
     * Strategy encapsulating everything to handle a specific request/event
     * type
     */
    private final ObserveStrategy<R, W, I, X, C> strategy;

    /**
     * Called immediately before starting the retrieval
     */
    private final Consumer<ObservePromiseImpl<?, ?, ?, ?, ?>> onRetrieveStart;

    /**
     * Called when the connection has been closed
     */
    private final Consumer<ObservePromiseImpl<?, ?, ?, ?, ?>> onUnsynchronized;

    /**
     * Promise completed when the observed object is fully initialized
     */
    private final Promise<R> promise;

    /**
     * Readers for beamables contained in received events.
     */
    private final GenericReader<?>[] readers;

    /**
     * Promise that resolves to the channel used for receiving replication;
     * null when no retrieval is scheduled
     */
    @Nullable
    private Promise<ChannelTransmitter> channelPromise;

    /**
     * Promise that is completed when the replication has been closed;
     * null while a retrieval is scheduled
     */
    @Nullable
    private Promise<Void> closePromise;

    /**
     * Promise to be fulfilled when a new channel is opened; null once the
     * channel has been opened or has failed
     */
    @Nullable
    private PendingPromise<ChannelTransmitter> pendingChannel;

    /**
     * The reactive object representing the observed state
     */
    private final @NotNull W observeObject;

    /**
     * Current synchronization state of this observe.
     */
    private final @NotNull WObject<@NotNull State> stateHolder = WObject.of(State.UNINITIALISED);

    /**
     * Failure callback to be called for errors
     */
    private @Nullable ObserveErrorHandler errorCallback;

    /**
     * Failure to be delivered later if callback has not been set yet
     */
    private @Nullable Failure pendingFailure;

    /**
     * Number of events received while no listener is attached; reset when
     * listening starts again.
     */
    private int eventCount;

    /**
     * True once a listener has been installed on the observable; an
     * observable that only exists after initialization gets it when the
     * promise is fulfilled.
     */
    private boolean listening;

    ObservePromiseImpl(Promise<I> promise, ObserveKey key,
                       @NotNull ObserveStrategy<R, W, I, X, C> strategy,
                       Consumer<ObservePromiseImpl<?, ?, ?, ?, ?>>
                               onRetrieveStart,
                       Consumer<ObservePromiseImpl<?, ?, ?, ?, ?>>
                               onUnsynchronized,
                       GenericReader<?>... readers) {
        this.key = key;
        this.strategy = strategy;
        this.onRetrieveStart = onRetrieveStart;
        this.onUnsynchronized = onUnsynchronized;
        // The array is copied, so later changes to the caller's varargs array do not affect event
        // reading.
        this.readers = readers.clone();
        observeObject = strategy.createObject();

        // Some strategies only produce the observable after initialization. In that case the
        // listener is installed in the mapping below instead, and listening keeps it from being
        // installed twice.
        RCollection observable = strategy.getObservable(observeObject);
        if (observable != null) {
            observable.hasListenersAsSolo().onChanged(event ->
                    onObservableChanged()
            );
            listening = true;
        }

        // This promise completes with the observable only after the initial value has been written
        // into the object.
        this.promise = promise.thenMap(initialValue -> {
            strategy.initializeObject(initialValue, observeObject);
            // Only leave UNINITIALISED; a state already set by a retrieval or a failure must not
            // be overwritten.
            if (stateHolder.get() == State.UNINITIALISED) {
                stateHolder.set(State.UNSYNCHRONIZED);
            }
            if (!listening) {
                // Once initialized, the strategy must return an observable, otherwise this throws
                // a NullPointerException.
                Objects.requireNonNull(strategy.getObservable(observeObject)).hasListenersAsSolo().onChanged(event -> onObservableChanged());
                listening = true;
            }
            return strategy.getObservable(observeObject);
        });
    }

    @Override
    public @NotNull R value() {
        RCollection observable = strategy.getObservable(observeObject);
        if (observable == null) {
            throw new UnsupportedOperationException("Calling ObservePromise" +
                    ".value() before the promise has been fulfilled is not" +
                    " supported for this type of observables");
        }
        return (R)observable;
    }

    @Override
    public @NotNull ObservePromise<R> errorHandler(
            @NotNull ObserveErrorHandler callback) {
        errorCallback = callback;
        // A failure that occurred before any handler was set is delivered later on the current
        // actor, not inside this call.
        if (pendingFailure != null) {
            Actor.current().postRunnable(() ->
                    callback.observeFailed(pendingFailure));
        }
        return this;
    }

    @Override
    public @NotNull State state() {
        return stateHolder.get();
    }

    @Override
    public @NotNull RObject<State> stateAsSolo() {
        return stateHolder;
    }

    @Override
    public Promise<Void> close() {
        scheduleClose();
        // scheduleClose is expected to leave closePromise set. Failures while closing are
        // swallowed.
        assert assertionsOff() || closePromise != null;
        return closePromise.catchThenDontWait(p -> { /* failures are ignored */ });
    }

    @Override
    public @NotNull Promise<Void> asVoid() {
        return promise.asVoid();
    }

    @Override
    public Promise<R> withTimeout() {
        return promise.withTimeout();
    }

    @Override
    public @NotNull ObservePromise<R> save() {
        super.save();
        return this;
    }

    @Override
    @ApiStatus.Experimental
    public ObservePromise<R> comment(String text) {
        promise.comment(text);
        return this;
    }

    @Override
    @ApiStatus.Experimental
    public @NotNull ObservePromise<R> comment(@NotNull Class<?> usageClass,
                                              @NotNull String usageName,
                                              @Nullable String hint,
                                              int invisibleStackFrames) {
        promise.comment(usageClass, usageName, hint, invisibleStackFrames);
        return this;
    }

    @Override
    protected <P extends Promise<R> & InternalPromise<R>> P internalPromise() {
        assert assertionsOff() || promise instanceof InternalPromise;
        return (P)promise;
    }


    //- OutboundChannelHandler ------------------------------------------

    @Override
    public void handleConnection(@NotNull ChannelTransmitter transmitter,
                                 @Nullable Object initialControlMessage) {
        // Only reachable after requestChannel has created pendingChannel and set RETRIEVING.
        assert assertionsOff() || stateHolder.get() == State.RETRIEVING;
        assert assertionsOff() || pendingChannel != null;
        assert assertionsOff() || initialControlMessage instanceof ObserveResponse;
        Brain brain = ActorAccess.context(ExecutionContext.currentActor());
        try {
            // The order matters: the initial event is applied before pendingChannel is fulfilled,
            // so anything waiting on the channel sees the initialized collection. The state
            // becomes SYNCHRONIZED last.
            ObserveResponse response = (ObserveResponse)initialControlMessage;
            brain.updateSeenRevision(key.getAddress(), response.revision());
            applyEvent(IoUtil.fromBytes(this::readEvent, response.initialEvent()));
            pendingChannel.ok(transmitter);
            pendingChannel = null;
            stateHolder.set(State.SYNCHRONIZED);
        } catch (IOException e) {
            // Read errors are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handleMessage(@NotNull Object message, boolean endOfChannel) {
        try {
            ObserveUpdate update = (ObserveUpdate)message;
            applyEvent(IoUtil.fromBytes(this::readEvent, update.event()));

            // The update that arrives with the end flag is still applied before the observe is put
            // into ERROR.
            if (endOfChannel) {
                // The channel is not supposed to be closed by the remote side
                IllegalStateException cause = new IllegalStateException(
                        "Channel closed unexpectedly");
                handleLocalFailure(Failure.error(Actor.current().logBug(cause)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handleFailure(@NotNull Failure failure) {
        // Failing pendingChannel also fails channelPromise and any close waiting on it. Clearing
        // it keeps it from being completed twice.
        if (pendingChannel != null) {
            pendingChannel.fail(failure);
            pendingChannel = null;
        }
        handleLocalFailure(failure);
    }

    // ************************************************************************
    // * Private methods                                                      *
    // ************************************************************************

    /**
     * Called when the listener state of the collection changes. If a
     * listener has been added, this method schedules retrieving this
     * observable via the network.
     */
    private void onObservableChanged() {
        // Listener changes made inside a transaction are deferred to a posted runnable, which
        // checks the listener state again outside it.
        if (ManagedTxn.isTransactionAttached()) {
            Actor.current().postRunnable(this::onObservableChanged);
        } else {
            RCollection observable = Objects.requireNonNull(strategy.getObservable(observeObject));
            // Losing listeners does nothing here. The channel is closed later by applyEvent once
            // too many events arrive without a listener.
            if (observable.hasListeners()) {
                // just started listening
                eventCount = 0;
                scheduleRetrieve();
            }
        }
    }

    private void scheduleRetrieve() {
        // Invariant: at most one of channelPromise and closePromise is non-null.
        assert assertionsOff() || channelPromise == null || closePromise == null;

        if (channelPromise != null) {
            // already retrieving
            return;
        }
        // With no previous close to wait for, an already completed promise lets the request start
        // right away.
        if (closePromise == null) {
            closePromise = Promise.okVoid();
        }
        // A new channel is only requested after the previous close has completed, so a close and a
        // new request do not overlap.
        channelPromise = closePromise.thenAwait(this::requestChannel);
        closePromise = null;
        channelPromise.save();
    }

    private void scheduleClose() {
        assert assertionsOff() || channelPromise == null || closePromise == null;

        if (channelPromise == null) {
            // already closed, or never retrieved: then there is nothing to wait for
            if (closePromise == null) {
                closePromise = Promise.okVoid();
            }
            return;
        }
        // Closing first waits for the channel to open, at most TIMEOUT_MILLIS (10000 ms). A
        // timeout is logged as a red flag and the failure is passed on.
        closePromise = channelPromise.withTimeout(TIMEOUT_MILLIS)
                .thenAwait(this::closeChannel)
                .catchThenAwait(failure -> {
                    if (failure.reason() == Failure.BasicReason.TIMEOUT) {
                        Actor.current().logAdminRecord(
                                LogRecord.Severity.RED_FLAG, "Initial event was not received within "
                                + TIMEOUT_MILLIS + " milliseconds after unobserve was started!", "");
                    }
                    return Promise.failed(failure);
                });
        // A null channelPromise marks that no retrieval is scheduled, which makes repeated close
        // calls no-ops.
        channelPromise = null;
        closePromise.save();
    }

    // ************************************************************************
    // * Event processing                                                     *
    // ************************************************************************

    /**
     * Reads an event or a beamable replicating an event up to the concrete
     * type handled by the strategy.
     */
    private ChangeEvent<?, ?> readEvent(EventValueReader reader) throws IOException {
        RCollection observable = strategy.getObservable(observeObject);
        // Without an observable nothing can be restored. The null result is then ignored by
        // applyEvent, which checks the same condition.
        if (observable == null) {
            return null;
        }
        Beamable beamable = reader.readBeamable(Beamable.class, readers);
        // Acknowledges are restored against the observable itself; every other beamable is taken
        // to be the strategy's replication type X.
        if (beamable instanceof ObserveAcknowledgeReplication) {
            ObserveAcknowledgeReplication ack =
                    (ObserveAcknowledgeReplication)beamable;
            return ack.restore(observable);
        }
        return strategy.restoreEvent((X)beamable, observeObject);
    }

    /**
     * Applies the supplied event to the object captured by this promise
     * through the strategy.
     *
     * @param event the event to be applied
     */
    private void applyEvent(ChangeEvent<?, ?> event) {
        // the observable may not exist yet
        RCollection observable = strategy.getObservable(observeObject);
        if (observable == null) {
            return;
        }
        // Acknowledges carry no change and are not counted as stray events.
        if (event instanceof ObserveAcknowledge) {
            return;
        }
        // Example: with no listener, events 1 to 10 are still applied. The 11th exceeds
        // MAX_STRAY_EVENTS, schedules the close and is dropped. The counter is reset in
        // onObservableChanged when a listener is added.
        if (!observable.hasListeners()) {
            eventCount++;
            if (eventCount > MAX_STRAY_EVENTS) {
                scheduleClose();
                return;
            }
        }
        strategy.applyEvent((C) event, observeObject);
    }

    /**
     * Requests a new channel for receiving replication. Called once the
     * previous close has completed.
     *
     * @return The promise that resolves to the channel.
     */
    private Promise<ChannelTransmitter> requestChannel() {
        RCollection observable = strategy.getObservable(observeObject);
        assert assertionsOff() || observable != null;
        // pendingChannel must exist before the request is sent, because handleConnection or
        // handleFailure completes it.
        pendingChannel = Promise.pending();
        pendingChannel.save();
        onRetrieveStart.accept(this);
        stateHolder.set(State.RETRIEVING);
        Brain brain = ActorAccess.context(ExecutionContext.currentActor());
        // The request carries the observable's current revision and the source info known for the
        // address.
        brain.endpoint().requestChannel(new RequestData<>(
                key.getAddress(), key.getOperationId(), new ObserveRequest(
                        observable.revision(), brain.getSourceInfo(key.getAddress()), key.getPayload())), this);
        return pendingChannel;
    }

    /**
     * Closes the channel passed as parameter. Called once the channel has
     * been opened.
     *
     * @param channel the channel to close.
     * @return An already completed promise.
     */
    private Promise<Void> closeChannel(
            @NotNull ChannelTransmitter channel) {
        assert assertionsOff() || strategy.getObservable(observeObject) != null;
        // An empty message with the end flag set closes the channel from this side.
        channel.send(IByteList.of(), true);
        stateHolder.set(State.UNSYNCHRONIZED);
        onUnsynchronized.accept(this);
        return Promise.okVoid();
    }

    private void handleLocalFailure(Failure failure) {
        stateHolder.set(State.ERROR);
        // Without a handler, only the most recent failure is kept until errorHandler is called.
        if (errorCallback != null) {
            errorCallback.observeFailed(failure);
        } else {
            pendingFailure = failure;
        }
    }

    // ************************************************************************
    // * The idiom-typical clutter                                            *
    // ************************************************************************

    /**
     * Special method for assertions. Usage:
     *
     * <pre>{@code
     * assert assertionsOff() || condition;
     * }</pre>
     */
    @SuppressWarnings("SameReturnValue")
    private static boolean assertionsOff() {
        //noinspection ConstantConditions
        return false;
    }
}
