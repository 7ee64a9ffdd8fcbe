/*
 * Runs an observe request as a write transaction: executeOperation decodes the arguments and
 * yields the observed collection, and success turns it into an initial response plus an
 * ObserveServer that streams later changes over the request's channel. The steps in success are
 * ordered: build the response and server, commit, then accept the channel. A failure before commit
 * aborts the transaction, a failure during commit reports an error without aborting, and only a
 * full commit accepts the channel. The channel transmitter must be present from construction on.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Actor;
import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._communication.message.ObserveResponse;
import com.calnolio.actor_stage._observe.ObserveServer;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.OnCommitListener;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class ObserveOperation<T extends RCollection, E extends ChangeEvent<T, R>, R extends ChangeEventReplication>
        implements TransactionOperation<T> {

    private final Actor actor;
    @NotNull
    private final Request<ObserveRequest> request;
    @NotNull
    private final IoFunction<ArgsReader, ObservePromise<T>> observe;
    @NotNull
    private final IoBiConsumer<Object, EventValueWriter> eventSerializer;
    private final BiFunction<T, Integer, E> eventFactory;
    @NotNull
    private final BiConsumer<T, Consumer<E>> attacher;
    @NotNull
    private final BiConsumer<T, Consumer<E>> detacher;

    ObserveOperation(Actor actor, @NotNull Request<ObserveRequest> request, @NotNull IoFunction<ArgsReader, ObservePromise<T>> observe,
                              @NotNull IoBiConsumer<Object, EventValueWriter> eventSerializer,
                              @NotNull BiFunction<T, Integer, E> eventFactory,
                              @NotNull BiConsumer<T, Consumer<E>> attacher,
                              @NotNull BiConsumer<T, Consumer<E>> detacher) {
        // Fails early when the request has no channel, since success hands this transmitter to the
        // ObserveServer.
        Checks.checkStateNotNull(request.channelTransmitter());
        this.actor = actor;
        this.request = request;
        this.observe = observe;
        this.eventSerializer = eventSerializer;
        this.eventFactory = eventFactory;
        this.attacher = attacher;
        this.detacher = detacher;
    }

    @Override
    public void fail(Failure failure, @NotNull AbortHandler abortHandler) {
        // If the abort throws ObjectbaseException, the request fails with the logged error rather
        // than the given failure.
        try {
            abortHandler.abort();
            request.fail(failure);
        } catch (ObjectbaseException e) {
            request.fail(Failure.error(ActorAccess.context(actor).logBug(e)));
        }
    }

    @NotNull
    @Override
    public Promise<T> executeOperation() throws IOException {
        // The payload's argument bytes are read back for the observe function, whose promise
        // resolves to the collection later passed to success.
        return this.observe.apply(IoUtil.fromBytes(request.data().payload().arguments()));
    }

    @Override
    public Avatar getAvatar() {
        return request.data().payload().sourceInfo().avatar();
    }

    @Override
    public void success(T result, @NotNull CommitHandler commitHandler, @NotNull AbortHandler abortHandler, long newRevision) {
        assert request.channelTransmitter() != null : "Constructor must check that channelTransmitter is not null";

        final ObserveResponse response;
        final ObserveServer<T, E, R> observeServer;
        try {
            // The response is built from the collection, the new revision and the revision the
            // caller already knows, using eventFactory and eventSerializer.
            response = ObserveResponse.of(result,
                    newRevision,
                    request.data().payload().knownRevision(),
                    eventFactory,
                    eventSerializer);
            // Building the server attaches its listener to the collection, so changes from here on
            // are queued in the server until the channel is accepted.
            observeServer = new ObserveServer<>(
                    result,
                    request.channelTransmitter(),
                    eventSerializer,
                    attacher,
                    detacher,
                    OnCommitListener::of);
        } catch (RuntimeException e) {
            // Nothing is committed yet, so the transaction is aborted.
            fail(Failure.error(ActorAccess.context(actor).logBug(e)), abortHandler);
            return;
        }

        try {
            // A failure during commit is reported without an abort handler. The server's listener
            // is detached, since its channel is never accepted.
            commitHandler.commit();
        } catch (Throwable e) {
            final Failure failure = Failure.error(ActorAccess.context(actor).logBug(e));
            observeServer.handleFailure(failure);
            fail(failure, AbortHandler.NO_ABORT_HANDLER);
            return;
        }

        // Only after a successful commit is the channel accepted, with the initial response and
        // the server as its inbound handler.
        request.acceptChannel(response, observeServer);
    }

    @Override
    public boolean writeTransaction() {
        // Always a write transaction, whatever is observed.
        return true;
    }

}
