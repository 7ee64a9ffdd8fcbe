/*
 * Ties one actor to Vert.x. The brain is at once the actor's context, the context through which
 * its APIs register operations, and the config of its LocalEndpoint. Actor work runs through the
 * ExecutionContext, whose executor comes from a factory; the default one accepts only
 * RunContext.NONE and posts onto the verticle's event-loop context. Registrations are queued until
 * launch makes them live and runs afterStart under a timeout. stop runs beforeStop, fails pending
 * promises, then tears down event consumers, timers, observations and the endpoint, in that order,
 * before stopping the execution context. For every target, outgoing calls carry the highest
 * revision seen from it.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ActorContext;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor.timer.TimerId;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor_stage._communication.local.EndpointConfig;
import com.calnolio.actor_stage._communication.local.LocalEndpoint;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.Topics;
import com.calnolio.actor_stage._communication.local.channel.ChannelTransmitter;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.BasicResponse;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._communication.message.ObserveResponse;
import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.actor_stage._observe.ObserveCache;
import com.calnolio.actor_stage._observe.ObserveServer;
import com.calnolio.actor_stage._stream.DownstreamClient;
import com.calnolio.actor_stage._stream.DownstreamServer;
import com.calnolio.actor_stage._stream.UpstreamUtil;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.actor_stage._util.PromiseUtil;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.ListChangeEvent;
import com.calnolio.base.collection.list.ListChangeEventReplication;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.listset.RListSet;
import com.calnolio.base.collection.map.MapChangeEvent;
import com.calnolio.base.collection.map.MapChangeEventReplication;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.collection.set.SetChangeEventReplication;
import com.calnolio.base.collection.solo.BooleanChangeEvent;
import com.calnolio.base.collection.solo.DoubleChangeEvent;
import com.calnolio.base.collection.solo.IntChangeEvent;
import com.calnolio.base.collection.solo.LongChangeEvent;
import com.calnolio.base.collection.solo.ObjectChangeEvent;
import com.calnolio.base.collection.solo.ObjectChangeEventReplication;
import com.calnolio.base.collection.solo.OptionalChangeEvent;
import com.calnolio.base.collection.solo.OptionalChangeEventReplication;
import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.ROptional;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.TreeChangeEvent;
import com.calnolio.base.collection.tree.TreeChangeEventReplication;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.log.ActorLog;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The runtime of one actor: a verticle that owns the actor's {@link ExecutionContext}, its
 * {@link LocalEndpoint} (this brain is the endpoint's config) and its {@link ObserveCache}.
 *
 * <p>Life cycle: the Director deploys the brain ({@link #start} opens the endpoint), then calls
 * {@link #launch()} (operations go live, afterStart runs), and undeploys it to stop the actor
 * ({@link #stop}).
 */
@EnhancedBySuperJava
public class Brain extends AbstractVerticle implements ActorContext, ActorApiContext, EndpointConfig {

    /**
     * The longest time afterStart and beforeStop may take before the step fails with TIMEOUT.
     */
    private static final long LIFECYCLE_TIMEOUT_MILLIS = 30_000;

    /**
     * Address promises of the workers this actor has started for worker calls, by call id. Only
     * used on the actor's context.
     */
    final WMap<Uuid, Promise<ActorAddress>> pendingWorkers = WMap.of();

    @NotNull private final Director director;
    @NotNull private final Actor actor;
    @NotNull private final ExecutionContext executionContext;
    @NotNull private final ActorLog actorLog;

    /**
     * Registrations queued by the inject methods until {@link #launch()} runs them.
     */
    @NotNull private final List<Supplier<Promise<Void>>> registrations = new ArrayList<>();
    /**
     * Highest revision seen from each address, the minimum revision required of later calls.
     */
    @NotNull private final Map<ActorAddress, Long> seenRevisions = new ConcurrentHashMap<>();
    /**
     * Keyed by source, event id and the handler object itself. One handler registered for two
     * events therefore keeps two consumers, and a lambda key matches only that same lambda
     * instance.
     */
    @NotNull private final Map<HandlerKey, MessageConsumer<Event>> eventConsumers = new ConcurrentHashMap<>();
    /**
     * Timers that can still fire. runAfter removes its own entry when it fires, and stopActor
     * closes whatever remains.
     */
    @NotNull private final Set<TimerIdImpl> timers = ConcurrentHashMap.newKeySet();

    /**
     * Moves from IDLE through STARTING and RUNNING to STOPPING and STOPPED. stop reads it before
     * setting STOPPING to decide whether beforeStop runs, so an actor whose launch failed, still
     * STARTING, skips beforeStop.
     */
    private volatile ActorState state = ActorState.IDLE;
    /**
     * Set once by runRegistrations. After that, registerOperation runs each registration at once
     * instead of queueing it.
     */
    private boolean operationsLive;
    /**
     * Created in start, so this and observeCache are null until Vert.x has deployed the verticle.
     */
    private LocalEndpoint endpoint;
    private ObserveCache observeCache;

    public Brain(@NotNull Director director, @NotNull Actor actor) {
        // Plain actors run outside any transaction, on the brain's event-loop context.
        this(director, actor, brain -> (runContext, runnable) -> {
            // Any other run context is refused. schedule treats this IllegalArgumentException as
            // an ended run context and retries with NONE.
            if (runContext != RunContext.NONE) {
                throw new IllegalArgumentException("RunContext does not belong to this actor");
            }
            // context is the Vert.x context that AbstractVerticle holds once the verticle is
            // deployed, so tasks may run only after deployment.
            brain.context.runOnContext(ignored -> runnable.run());
        });
    }

    /**
     * Subclasses supply their own executor factory. The factory gets this brain, and
     * director.watch wraps its executor before the ExecutionContext receives it.
     */
    protected Brain(@NotNull Director director, @NotNull Actor actor,
                    @NotNull Function<Brain, ExecutorInterface> executorFactory) {
        this.director = director;
        this.actor = actor;
        this.actorLog = director.createActorLog(actor);
        // A throwable escaping the actor's work is logged and handed to the stage's exception
        // handler; the actor goes on with its next task.
        this.executionContext = new ExecutionContext(actor, actor.name(), director.watch(this, executorFactory.apply(this)),
                t -> director.handleException(t, actor));
        // From here on the actor's calls reach this brain, although endpoint and observeCache stay
        // null until start.
        ActorAccess.attach(actor, this);
    }

    //===== Life cycle

    /**
     * Opens the endpoint. Operations go live only in {@link #launch()}, after the whole start chain
     * of subclasses has completed.
     */
    @Override
    public void start(io.vertx.core.Promise<Void> startPromise) {
        state = ActorState.STARTING;
        // The endpoint takes this brain as its config, so it uses this verticle's event bus, the
        // actor as logger, and this brain's scheduling.
        endpoint = new LocalEndpoint(this);
        endpoint.init();
        observeCache = new ObserveCache(this);
        // Deployment completes without waiting for any operation; going live is left to launch.
        startPromise.complete();
    }

    /**
     * Loads the actor's operations, makes them live and runs afterStart. Called by the Director
     * once the brain is deployed.
     */
    @NotNull
    public Promise<Void> launch() {
        final PendingPromise<Void> launched = Promise.pending();
        // Runs on the actor's context, so operations load and register on the actor's own thread.
        // The chain is loadOperations, then runRegistrations, then afterStart under the timeout. A
        // failure anywhere fails launched and leaves the state at STARTING.
        executionContext.schedule(RunContext.NONE, () -> ActorAccess.loadOperations(actor, this)
                .thenAwait(operations -> runRegistrations())
                .thenAwait(registered -> applyLifecycleTimeout(ActorAccess.afterStart(actor)))
                .thenDontWait(v -> {
                    state = ActorState.RUNNING;
                    launched.ok(null);
                }, launched::fail));
        return launched;
    }

    /**
     * Runs beforeStop (only if the actor got running), fails the actor's pending promises with
     * SHUTDOWN and releases everything. Problems on the way are logged; everything is released
     * even if beforeStop fails, and then the stop fails with that failure.
     */
    @Override
    public void stop(io.vertx.core.Promise<Void> stopPromise) {
        // Read before the state is overwritten, because only an actor that reached RUNNING gets
        // beforeStop.
        final boolean running = state == ActorState.RUNNING;
        state = ActorState.STOPPING;
        executionContext.schedule(RunContext.NONE, () -> (running
                ? applyLifecycleTimeout(ActorAccess.beforeStop(actor)) : Promise.okVoid())
                .thenDontWait(v -> release(stopPromise, null), failure -> {
                    actorLog.defectLogger().red("beforeStop of " + actor + " failed: " + failure);
                    release(stopPromise, failure);
                }));
    }

    /**
     * Fails the pending promises and releases everything; then the stop fails with the failure of
     * beforeStop, if there was one.
     */
    private void release(io.vertx.core.Promise<Void> stopPromise, @Nullable Failure beforeStopFailure) {
        // Runs in order: fail the pending promises with this actor's shutdown failure, abort the
        // abortable ones, call the subclass hook, then stopActor. Only at the very end does the
        // stop promise complete, or fail with an ActorRuntimeException that wraps the beforeStop
        // failure.
        ActorAccess.failPendingPromises(actor, localShutdownFailure());
        ActorAccess.abortAbortablePromises(actor);
        afterPromisesWereFailed(() -> stopActor(() -> {
            // STOPPED is set only after the execution context has stopped, since this callback
            // runs last inside closeEndpoint.
            state = ActorState.STOPPED;
            if (beforeStopFailure == null) {
                stopPromise.complete();
            } else {
                stopPromise.fail(new ActorRuntimeException(beforeStopFailure));
            }
        }));
    }

    /**
     * True from the moment stop begins, even while beforeStop is still running.
     */
    protected boolean isStopInProgress() {
        return state == ActorState.STOPPING || state == ActorState.STOPPED;
    }

    /**
     * Runs once the pending promises were failed. Subclasses may delay the callback until their
     * own work has drained.
     */
    protected void afterPromisesWereFailed(@NotNull Runnable callback) {
        callback.run();
    }

    /**
     * Releases event consumers, timers, observations and the endpoint, then stops the execution
     * context and runs the callback.
     */
    protected void stopActor(Runnable callback) {
        // Teardown is queued as a task on the actor's context, so it runs after any work already
        // queued there.
        executionContext.schedule(RunContext.NONE, () -> {
            eventConsumers.values().forEach(MessageConsumer::unregister);
            eventConsumers.clear();
            // Each timer is closed with this verticle's Vert.x instance, and the set is emptied so
            // nothing closes them twice.
            timers.forEach(timer -> timer.close(vertx));
            timers.clear();
            // The endpoint is closed whether closing the observations succeeds or fails.
            observeCache.close().thenDontWait(v -> closeEndpoint(callback), f -> closeEndpoint(callback));
        });
    }

    private void closeEndpoint(@NotNull Runnable callback) {
        // Closing fails open requests and channels; their handlers are scheduled before the stop
        // below, so they still run.
        endpoint.close();
        executionContext.schedule(RunContext.NONE, () -> {
            executionContext.stop();
            // The callback runs in the same task that stopped the execution context, after the
            // failure handlers queued by endpoint.close.
            callback.run();
        });
    }

    /**
     * Protected, so a subclass can change the 30 s limit for both afterStart and beforeStop.
     */
    protected Promise<Void> applyLifecycleTimeout(Promise<Void> promise) {
        return promise.withTimeout(LIFECYCLE_TIMEOUT_MILLIS);
    }

    @NotNull
    private Promise<List<Void>> runRegistrations() {
        // Set before the queued suppliers run, so a supplier that registers a further operation
        // runs it at once instead of adding to the list being processed.
        operationsLive = true;
        final Promise<List<Void>> registered = PromiseUtil.collect(registrations, Supplier::get);
        // The list is not needed again, since registerOperation never adds to it once
        // operationsLive is true.
        registrations.clear();
        return registered;
    }

    /**
     * Queues the registration until launch makes the operations live; after that it runs at once.
     */
    protected void registerOperation(@NotNull Supplier<Promise<Void>> registration) {
        if (operationsLive) {
            // The promise of a late registration is not awaited.
            registration.get();
        } else {
            registrations.add(registration);
        }
    }

    //===== Accessors

    @Override
    public Actor getActor() {
        return actor;
    }

    @NotNull
    public Director director() {
        return director;
    }

    @NotNull
    public LocalEndpoint endpoint() {
        return endpoint;
    }

    @NotNull
    public ObserveCache observeCache() {
        return observeCache;
    }

    @NotNull
    @Override
    public ActorLog actorLog() {
        return actorLog;
    }

    @Override
    public Uuid logBug(Throwable throwable) {
        return director.logBug(throwable, actor);
    }

    //===== ActorContext: scheduling, timers, events

    @NotNull
    @Override
    public RunContext currentRunContext() {
        // A plain actor always reports NONE; other run contexts are accepted only as far as the
        // executor accepts them.
        return RunContext.NONE;
    }

    @Override
    public void schedule(@NotNull RunContext runContext, @NotNull Runnable runnable) {
        try {
            executionContext.schedule(runContext, runnable);
        } catch (IllegalArgumentException e) {
            // The run context has ended (e.g. its transaction is over): run outside of it.
            executionContext.schedule(RunContext.NONE, runnable);
        }
    }

    @Override
    public void postRunnable(@NotNull Runnable runnable) {
        // Always posted with NONE, so posted work never joins the caller's run context.
        executionContext.schedule(RunContext.NONE, runnable);
    }

    @NotNull
    @Override
    public TimerId schedulePeriodicTask(long intervalMillis, @NotNull Runnable task) {
        final TimerIdImpl timerId = new TimerIdImpl();
        // Added before the Vert.x timer is set, so stopActor can find it. Each tick only posts the
        // task, so with intervalMillis 1000 the task runs once a second on the actor's context,
        // not on the timer's.
        timers.add(timerId);
        timerId.initialize(vertx, vertx.setPeriodic(intervalMillis, handle -> postRunnable(task)));
        return timerId;
    }

    @NotNull
    @Override
    public TimerId runAfter(long delayMillis, @NotNull Runnable task) {
        final TimerIdImpl timerId = new TimerIdImpl();
        timers.add(timerId);
        // The one-shot timer drops its own entry when it fires, so the set only ever holds timers
        // that may still fire.
        timerId.initialize(vertx, vertx.setTimer(delayMillis, handle -> {
            timers.remove(timerId);
            postRunnable(task);
        }));
        return timerId;
    }

    @Override
    public void abortScheduledTask(@Nullable TimerId timerId) {
        // A null id is ignored. Any other id must be a TimerIdImpl, or the casts throw
        // ClassCastException.
        if (timerId != null) {
            timers.remove((TimerIdImpl) timerId);
            ((TimerIdImpl) timerId).close(vertx);
        }
    }

    @Override
    public <T> void publishEvent(@NotNull String eventId, T data,
                                 @NotNull IoBiConsumer<? super T, EventValueWriter> dataWriter) {
        fireEvent(eventId, data, dataWriter);
    }

    /**
     * Publishes the event to every handler registered for this actor and event id.
     */
    protected <T> void fireEvent(String channel, T data, IoBiConsumer<? super T, EventValueWriter> dataWriter) {
        try {
            // Events carry REVISION_IF_NOT_SUPPORTED as their revision. Handlers still pass it to
            // updateSeenRevision, where max keeps any higher value already seen.
            final Event event = new Event(actor.actorAddress(), Message.REVISION_IF_NOT_SUPPORTED, channel,
                    IoUtil.toBytes(dataWriter, data));
            // publish, unlike send, reaches every consumer registered on the topic built from this
            // actor's address and the channel.
            vertx.eventBus().publish(Topics.event(actor.actorAddress(), channel), event);
        } catch (IOException e) {
            // A failure to write the data reaches the caller as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Event ids used as topic parts; a random UUID never contains ':'.
     */
    @NotNull
    public static String createRandomEventId() {
        return Uuid.ofRandom().toString();
    }

    /**
     * Registers the handler for the events of the source. Registering the same handler again for
     * the same source and event replaces the earlier registration.
     */
    @NotNull
    public <T> Promise<Void> registerEventHandler(@NotNull ActorAddress source, @NotNull String eventId,
                                                  @NotNull Consumer<T> handler,
                                                  @NotNull IoFunction<EventValueReader, @Nullable T> reader) {
        // localConsumer registers on this Vert.x instance only. Each message is re-posted onto the
        // actor's context, where the revision is recorded before the value is read and handed to
        // the handler.
        final MessageConsumer<Event> consumer = vertx.eventBus().localConsumer(Topics.event(source, eventId),
                message -> postRunnable(() -> {
                    final Event event = message.body();
                    updateSeenRevision(source, event.revision());
                    final T value;
                    try {
                        value = reader.apply(event.eventValueReader());
                    } catch (IOException e) {
                        // This throw happens inside the posted task, so it goes to the execution
                        // context's exception handler and the handler is not called.
                        throw new IllegalStateException("Event " + eventId + " of " + source + " cannot be read", e);
                    }
                    handler.accept(value);
                }));
        final MessageConsumer<Event> replaced = eventConsumers.put(new HandlerKey(source, eventId, handler), consumer);
        if (replaced != null) {
            replaced.unregister();
        }
        final PendingPromise<Void> registered = Promise.pending();
        // Completes once the event bus confirms the registration. A failure is logged as a bug,
        // and the failure carries the bug's id.
        consumer.completionHandler(result -> {
            if (result.succeeded()) {
                registered.ok(null);
            } else {
                registered.fail(Failure.error(logBug(result.cause())));
            }
        });
        return registered;
    }

    public void unregisterEventHandler(@NotNull ActorAddress source, @NotNull String eventId,
                                       @NotNull Consumer<?> handler) {
        // Needs the same handler object as the registration; an unknown key is ignored.
        final MessageConsumer<Event> consumer = eventConsumers.remove(new HandlerKey(source, eventId, handler));
        if (consumer != null) {
            consumer.unregister();
        }
    }

    //===== Calls

    @NotNull
    public SourceInfo getSourceInfo(@NotNull ActorAddress target) {
        // With no revision yet seen from the target, REVISION_IF_NOT_SUPPORTED is sent as the
        // minimum.
        return new SourceInfo(ActorAccess.getCurrentAvatar(actor), actor.actorAddress(),
                seenRevisions.getOrDefault(target, Message.REVISION_IF_NOT_SUPPORTED));
    }

    public void updateSeenRevision(@NotNull ActorAddress address, long revision) {
        // Merging with max never lets a revision go back: having seen 7, a reply with 5 leaves 7.
        seenRevisions.merge(address, revision, Math::max);
    }

    /**
     * Calls the operation of the target. The reply is handled in the run context of the caller.
     */
    @NotNull
    public <T> Promise<T> call(@NotNull ActorAddress target, @NotNull String operationId,
                               @NotNull IoConsumer<ArgsWriter> argsWriter,
                               @Nullable IoFunction<ReturnValueReader, @Nullable T> returnValueReader) {
        final BasicRequest request;
        // A failure to write the arguments never reaches the endpoint; the call fails at once with
        // a logged bug.
        try {
            request = new BasicRequest(getSourceInfo(target), IoUtil.toBytes(argsWriter));
        } catch (IOException e) {
            return Promise.failed(Failure.error(logBug(e)));
        }
        final PendingPromise<T> promise = Promise.pending();
        endpoint.request(new RequestData<>(target, operationId, request), result -> {
            // A failed result passes its failure on unchanged. Only a success updates the seen
            // revision.
            if (!result.isSucceeded()) {
                promise.fail(result.failure());
                return;
            }
            final BasicResponse response = (BasicResponse) result.value();
            updateSeenRevision(target, response.revision());
            try {
                // A null reader completes the promise with null. Errors while reading the value,
                // runtime ones included, fail the promise with a logged bug instead of escaping
                // the callback.
                promise.ok(returnValueReader == null ? null
                        : IoUtil.fromBytes(returnValueReader, response.returnValue()));
            } catch (IOException | RuntimeException e) {
                promise.fail(Failure.error(logBug(e)));
            }
        });
        return promise;
    }

    //===== ActorApiContext: serving operations

    @Override
    public <T> Promise<Void> injectOperation(String methodName, IoFunction<ArgsReader, CallResult<T>> call) {
        // The registration waits for launch, yet the returned promise is already complete. It
        // therefore says nothing about when the operation goes live; the same holds for every
        // method that goes through listen.
        return listen(methodName, request -> serveCall(request, call));
    }

    @Override
    public <E> Promise<Void> injectObserveSetOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RSet<E>>> operation, GenericWriter<E> elementWriter) {
        // Each collection kind supplies only its full-state factory and its listener attach and
        // detach pair; everything else is shared in injectObserve.
        return this.<RSet<E>, SetChangeEventReplication<E>, SetChangeEvent<E>>injectObserve(operationId,
                operation, SetChangeEvent::fullState, RSet::onSetChanged, RSet::offSetChanged, elementWriter);
    }

    @Override
    public <E> Promise<Void> injectObserveListOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RList<E>>> operation, GenericWriter<E> elementWriter) {
        return this.<RList<E>, ListChangeEventReplication<E>, ListChangeEvent<E>>injectObserve(operationId,
                operation, ListChangeEvent::fullState, RList::onListChanged, RList::offListChanged, elementWriter);
    }

    /**
     * A list set is served as the list it is (same events and replications).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E> Promise<Void> injectObserveListSetOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RListSet<E>>> operation, GenericWriter<E> elementWriter) {
        // The cast goes through a wildcard type because Java does not allow a direct cast between
        // IoFunction types with different generic arguments.
        return injectObserveListOperation(operationId,
                (IoFunction<ArgsReader, ObservePromise<RList<E>>>) (IoFunction<?, ?>) operation, elementWriter);
    }

    @Override
    public <K, V> Promise<Void> injectObserveMapOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RMap<K, V>>> operation, GenericWriter<K> keyWriter,
            GenericWriter<V> valueWriter) {
        return this.<RMap<K, V>, MapChangeEventReplication<K, V>, MapChangeEvent<K, V>>injectObserve(operationId,
                operation, MapChangeEvent::fullState, RMap::onMapChanged, RMap::offMapChanged, keyWriter, valueWriter);
    }

    @Override
    public <E> Promise<Void> injectObserveTreeOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RTree<E>>> operation, GenericWriter<E> elementWriter) {
        return this.<RTree<E>, TreeChangeEventReplication<E>, TreeChangeEvent<E>>injectObserve(operationId,
                operation, TreeChangeEvent::fullState, RTree::onTreeChanged, RTree::offTreeChanged, elementWriter);
    }

    /**
     * A plain call answers the bare value (see ObjectStrategy.readInitialData); the channel sends
     * replications like every other kind.
     */
    @Override
    public <E> Promise<Void> injectObserveObjectOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RObject<E>>> operation, GenericWriter<E> valueWriter) {
        // Calls registerObserve directly so that a plain call answers RObject::get written by
        // valueWriter alone, while the channel's initial value is still a replication.
        this.<RObject<E>, E, ObjectChangeEventReplication<E>, ObjectChangeEvent<E>>registerObserve(operationId,
                operation, RObject::get, (value, writer) -> valueWriter.write(writer, value),
                (replication, writer) -> writer.writeBeamable((Beamable) replication, valueWriter),
                ObjectChangeEvent::fullState, RObject::onChanged, RObject::offChanged);
        return Promise.okVoid();
    }

    @Override
    public <E> Promise<Void> injectObserveOptionalOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<ROptional<E>>> operation, GenericWriter<E> valueWriter) {
        return this.<ROptional<E>, OptionalChangeEventReplication<E>, OptionalChangeEvent<E>>injectObserve(
                operationId, operation, OptionalChangeEvent::fullState, ROptional::onChanged, ROptional::offChanged,
                valueWriter);
    }

    @Override
    public Promise<Void> injectObserveIntOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RInt>> operation) {
        // Primitive kinds need no element writers, so the varargs stays empty.
        return injectObserve(operationId, operation, IntChangeEvent::fullState, RInt::onChanged, RInt::offChanged);
    }

    @Override
    public Promise<Void> injectObserveLongOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RLong>> operation) {
        return injectObserve(operationId, operation, LongChangeEvent::fullState, RLong::onChanged, RLong::offChanged);
    }

    @Override
    public Promise<Void> injectObserveDoubleOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RDouble>> operation) {
        return injectObserve(operationId, operation, DoubleChangeEvent::fullState, RDouble::onChanged,
                RDouble::offChanged);
    }

    @Override
    public Promise<Void> injectObserveBooleanOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RBoolean>> operation) {
        return injectObserve(operationId, operation, BooleanChangeEvent::fullState, RBoolean::onChanged,
                RBoolean::offChanged);
    }

    /**
     * Serves an observable: plain calls get the full state, observe requests a channel that
     * streams the changes. Replications are written with the element writers.
     */
    private <T extends RCollection, R extends ChangeEventReplication, E extends ChangeEvent<T, R>>
    Promise<Void> injectObserve(@NotNull String operationId, @NotNull IoFunction<ArgsReader, ObservePromise<T>> operation,
                                @NotNull BiFunction<T, Integer, E> fullState,
                                @NotNull BiConsumer<T, Consumer<E>> attacher,
                                @NotNull BiConsumer<T, Consumer<E>> detacher,
                                @NotNull GenericWriter<?>... elementWriters) {
        // A plain call answers fullState(collection, 0) turned into a replication. Both that
        // answer and the channel's initial value are written the same way, as a Beamable with the
        // element writers.
        registerObserve(operationId, operation,
                collection -> fullState.apply(collection, 0).replicate(),
                (replication, writer) -> writer.writeBeamable((Beamable) replication, elementWriters),
                (replication, writer) -> writer.writeBeamable((Beamable) replication, elementWriters),
                fullState, attacher, detacher);
        return Promise.okVoid();
    }

    protected <T extends RCollection, V, R extends ChangeEventReplication, E extends ChangeEvent<T, R>>
    void registerObserve(@NotNull String channel,
            @NotNull IoFunction<ArgsReader, ObservePromise<T>> func,
            @NotNull Function<T, V> targetSelector,
            @NotNull IoBiConsumer<V, ReturnValueWriter> resultWriter,
            @NotNull IoBiConsumer<Object, EventValueWriter> initialValueWriter,
            @NotNull BiFunction<T, Integer, E> changeEventFactory,
            @NotNull BiConsumer<T, Consumer<E>> changeEventAttacher,
            @NotNull BiConsumer<T, Consumer<E>> changeEventDetacher) {
        // One listener serves both kinds of request for the operation id, and the payload type
        // decides which kind is served.
        listen(channel, request -> {
            if (!request.isPayloadInstanceOf(ObserveRequest.class)) {
                // A plain request maps the collection through targetSelector and replies through
                // resultWriter, with either the full-state replication or, for objects, the bare
                // value.
                serveCall(request, args -> CallResult.of(func.apply(args).thenMap(targetSelector), resultWriter));
                return;
            }
            // The response carries the caller's known revision and the initial state, and the
            // ObserveServer then sends every change as its replication through the transmitter. If
            // the operation's promise fails, the observe request fails and no channel is accepted.
            final Request<ObserveRequest> observe = request.castPayload(ObserveRequest.class);
            // An observe request must come with a transmitter; without one requireNonNull throws,
            // and like any throw here that fails the request.
            final ChannelTransmitter transmitter = Objects.requireNonNull(observe.channelTransmitter());
            // The server attaches its listener at once and sends the changes after the
            // initial state once the channel is accepted.
            apply(func, observe.data().payload().arguments()).thenDontWait(collection -> observe.acceptChannel(
                    ObserveResponse.of(collection, Message.REVISION_IF_NOT_SUPPORTED,
                            observe.data().payload().knownRevision(), changeEventFactory, initialValueWriter),
                    new ObserveServer<T, E, R>(collection, transmitter, initialValueWriter, changeEventAttacher,
                            changeEventDetacher, consumer -> event -> consumer.accept(event.replicate()))),
                    observe::fail);
        });
    }

    /**
     * Serves a pulled stream: a channel request gets the operation's publisher collected into a
     * server that answers the caller's window updates. Like every stream, it runs outside of
     * transactions.
     */
    @Override
    public <T> Promise<Void> injectDownstreamOperation(String operationId,
            IoFunction<ArgsReader, Publisher<T>> operation, IoBiConsumer<T, ReturnValueWriter> valueWriter) {
        return listen(operationId, origin -> {
            final Request<DownstreamRequest> request = origin.castPayload(DownstreamRequest.class);
            // A stream request must come with a channel; without one this throws and the request
            // fails.
            Checks.checkStateNotNull(request.channelTransmitter());
            apply(operation, request.data().payload().arguments()).collect(new DownstreamServer<>(request, valueWriter));
        });
    }

    /**
     * Serves a pushed stream: the call's first arg is the stream id, under which the caller
     * listens (ProxyContextImpl.upstream); the operation's publisher pulls the items from there.
     */
    @Override
    public <T> Promise<Void> injectUpstreamOperation(String operationId,
            IoFunction<ArgsReader, Function<Publisher<T>, Promise<?>>> operation,
            IoFunction<ReturnValueReader, T> valueReader) {
        return listen(operationId, request -> {
            // Taken from the request's source info, because the items are pulled back from the
            // calling actor.
            final ActorAddress caller = request.castPayload(BasicRequest.class).data().payload().sourceInfo().address();
            serveCall(request, args -> {
                // The stream id must be read before operation.apply, because the operation reads
                // its own arguments from the same reader, after it.
                final String streamOperationId = UpstreamUtil.pseudoOperationId(args.readBeamable(Uuid.class),
                        operationId);
                // Replies with no value (null mapper) once the promise returned by the operation's
                // function completes. The DownstreamClient writes no arguments when it asks for
                // items.
                return CallResult.of(operation.apply(args).apply(
                        new DownstreamClient<>(caller, streamOperationId, noArgs -> { }, valueReader)).asVoid(), null);
            });
        });
    }

    /**
     * Listens for the requests of the operation once launch makes the operations live.
     */
    private Promise<Void> listen(@NotNull String operationId, @NotNull LocalEndpoint.RequestHandler handler) {
        registerOperation(() -> {
            // From then on, every request for this actor's address and this operation id goes to
            // the handler.
            endpoint.listenForRequests(actor.actorAddress(), operationId, handler);
            return Promise.okVoid();
        });
        return Promise.okVoid();
    }

    /**
     * Runs the call on a plain request and replies with the serialized result.
     */
    private <T> void serveCall(@NotNull Request<?> origin, @NotNull IoFunction<ArgsReader, CallResult<T>> call) {
        final Request<BasicRequest> request = origin.castPayload(BasicRequest.class);
        // Plain calls never carry a channel, and this check enforces it.
        Checks.checkStateNull(request.channelTransmitter());
        // Runs synchronously, so a throw from the operation leaves serveCall and fails the request
        // through the endpoint.
        final CallResult<T> result = apply(call, request.data().payload().arguments());
        result.promise().thenDontWait(value -> {
            final IoBiConsumer<T, ReturnValueWriter> mapper = result.returnValueMapper();
            try {
                // A null mapper replies with an empty byte list, as for upstream calls, which pass
                // null.
                request.reply(new BasicResponse(Message.REVISION_IF_NOT_SUPPORTED,
                        mapper == null ? IByteList.of() : IoUtil.toBytes(mapper, value)));
            } catch (IOException e) {
                // A write failure fails the request with a logged bug instead of sending the
                // value. A failed operation promise fails the request with its own failure.
                request.fail(Failure.error(logBug(e)));
            }
        }, request::fail);
    }

    /**
     * Runs the operation on the decoded arguments. A throw fails the request being handled (see
     * LocalEndpoint.dispatchRequest).
     */
    private static <R> R apply(@NotNull IoFunction<ArgsReader, R> operation, @NotNull IByteList arguments) {
        try {
            return IoUtil.fromBytes(operation, arguments);
        } catch (IOException e) {
            // Wrapped unchecked because the handlers given to listen cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    //===== EndpointConfig

    @NotNull
    @Override
    public EventBus getEventBus() {
        return vertx.eventBus();
    }

    @NotNull
    @Override
    public Logger logger() {
        // The actor itself is the logger, so endpoint log lines go through the actor.
        return actor;
    }

    @Override
    public void runTask(@NotNull RunContext runContext, @NotNull Runnable action) {
        // Goes through schedule, so a task for an ended run context falls back to NONE.
        schedule(runContext, action);
    }

    @NotNull
    @Override
    public Failure localShutdownFailure() {
        // release fails pending promises with it, and because this brain is the endpoint's config,
        // the endpoint gets it as the local shutdown failure.
        return Failure.ofReason(Failure.BasicReason.SHUTDOWN,
                "The actor " + actor.actorAddress() + " '" + actor.name() + "' has shut down!");
    }

    /**
     * Identifies an event registration.
     */
    private record HandlerKey(@NotNull ActorAddress source, @NotNull String eventId, @NotNull Object handler) {
    }
}
