/*
 * Runs an objectbase actor so that its calls execute inside objectbase transactions on worker
 * verticles. start opens the objectbase off the event loop and then deploys one long-lived write
 * worker. Incoming requests, observe subscriptions and runIn*Transaction calls are wrapped as
 * transaction operations and queued. Writes pass one at a time through the single write worker,
 * and each read gets a freshly deployed worker that is undeployed when it finishes. On stop,
 * queued operations fail with a SHUTDOWN reason, and the stop callback runs only once no read
 * worker remains and the write worker is idle.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Actor;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ObjectbaseActorContext;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor._stageintegration.Tracer;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.ObjectbaseActorApiContext;
import com.calnolio.actor.objectbase.ObjectbaseActorConfiguration;
import com.calnolio.actor.objectbase.ObjectbaseStatisticsApi;
import com.calnolio.actor.objectbase.backup.BackupStrategy;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.Topics;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.actor_stage._internal.ExecutorInterface;
import com.calnolio.actor_stage._systemactors.ObjectbaseObserverApiImpl;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.txn.ManagedTxn;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both the actor's run context and its objectbase API context, so statistics, observer
 * access and transactions are all reached through this brain.
 */
@EnhancedBySuperJava
public final class ObjectbaseBrain extends Brain
        implements ObjectbaseActorContext, ObjectbaseActorApiContext {

    /**
     * Pending writes in arrival order; runNextWriteTransaction hands one to the write worker only
     * when it is idle, so at most one write runs at a time.
     */
    @NotNull
    private final Queue<QueuedOperation> writeQueue = new ArrayDeque<>();

    /**
     * Pending reads; each read-worker deployment polls whatever entry is at the head, which is not
     * necessarily the one enqueued together with that worker.
     */
    @NotNull
    private final Queue<QueuedOperation> readQueue = new ArrayDeque<>();

    /**
     * The one worker shared by all write transactions; its idle callback pulls the next queued
     * write and may complete a pending shutdown.
     */
    @NotNull
    private final TransactionVerticle writeWorker = new TransactionVerticle(this,
            this::onWriteWorkerIdle);

    /**
     * Read workers from the moment deployment is requested until onReadWorkerFinished; when this
     * is empty and the write worker is idle, no transaction is in flight.
     */
    @NotNull
    private final Set<TransactionVerticle> readWorkers = ConcurrentHashMap.newKeySet();

    /**
     * Set by afterPromisesWereFailed only while workers are still busy; whichever finish handler
     * first sees no read workers and an idle write worker runs it and clears it.
     */
    @Nullable
    private Runnable shutdownCallback;

    /**
     * Null until opening succeeds in start; stopActor relies on this to skip the release when
     * opening failed.
     */
    private Objectbase objectbase;
    private ObjectbaseStatistics statistics;
    private ObjectbaseObserverApiImpl observerApi;
    private BackupStrategy backupStrategy;

    //====== Constructor and initialization

    public ObjectbaseBrain(Director director, ObjectbaseActor actor) {
        // The executor factory makes work scheduled with a transaction's RunContext go back onto
        // that transaction's worker; see RunContextExecutor.
        super(director, actor, brain -> new RunContextExecutor((ObjectbaseBrain)brain));

    }

    @Override
    public void start(Promise<Void> promise) {
        // The base start must succeed first; its failure is passed straight to the caller and no
        // objectbase is opened.
        final Promise<Void> superPromise = Promise.promise();
        super.start(superPromise);

        superPromise.future().onComplete(result-> {
            if (result.failed()) {
                promise.fail(result.cause());
                return;
            }

            final ObjectbaseActorConfiguration config =
                    ActorAccess.objectbaseActorConfiguration(getActor());

            // Open the Objectbase without blocking the vertx-eventloop.
            director().getObjectbaseWorkerExecutor()
                    .<Objectbase>executeBlocking(objectbasePromise -> openObjectbase(config, objectbasePromise), openResult -> {
                        // These assignments happen in the executeBlocking result handler, not on
                        // the blocking worker thread that opened the objectbase.
                        if (openResult.succeeded()) {
                            objectbase = openResult.result();
                            backupStrategy = config.backupStrategy();
                            statistics = new ObjectbaseStatistics(this);
                            observerApi = new ObjectbaseObserverApiImpl(getActor(),
                                    getActor().getClass());

                            // Runs only once the objectbase, statistics and observer API have been
                            // assigned.
                            director().registerObjectbaseActor(getActor());

                            // Backups are scheduled only for file-based objectbases, so an
                            // external or transient one with a backup strategy gets no scheduler;
                            // the scheduler's deployment result is not awaited.
                            if (backupStrategy!=null && objectbase instanceof FileBasedObjectbase) {
                                vertx.deployVerticle(new BackupScheduler((FileBasedObjectbase) objectbase,
                                        backupStrategy, getActor()),
                                        new DeploymentOptions().setWorker(true));
                            }

                            // The start promise completes only after the write worker is deployed;
                            // runNextWriteTransaction then starts any write already waiting in the
                            // queue.
                            vertx.deployVerticle(writeWorker, new DeploymentOptions().setWorker(true),
                                    deployResult -> {
                                        if (deployResult.succeeded()) {
                                            promise.complete();
                                            runNextWriteTransaction();
                                        } else {
                                            promise.fail(deployResult.cause());
                                        }
                                    });
                        } else {
                            promise.fail(openResult.cause());
                        }
                    });
        });
    }

    //===== Public interface (RunContext)

    @SuppressWarnings("unchecked")
    public <T extends BeamableObject> T getRoot(int key) {
        // Unchecked cast: the requested type is not verified here, so a mismatch surfaces as a
        // ClassCastException where the caller uses the result.
        return (T)objectbase.getRoot(key);
    }

    @Override
    public <T> com.calnolio.actor.async.Promise<Void> injectOperation(String methodName,
                                                                     IoFunction<ArgsReader, CallResult<T>> call) {
        // Transactional names are refused on the plain injection path; they must go through
        // injectReadOperation or injectWriteOperation so they are queued.
        if (isReservedName(methodName)) {
            throw new UnsupportedOperationException("Use injectReadOperation or injectWriteOperation instead!");
        }
        return super.injectOperation(methodName, call);
    }

    public com.calnolio.actor.async.Promise<Void> injectWriteOperation(String methodName,
                                                                      IoFunction<ArgsReader, CallResult<?>> call) {
        // Listener setup is deferred through registerOperation; each call is wrapped with the
        // write flag true, so it goes to writeQueue.
        registerOperation(()-> {
            endpoint().listenForRequests(getActor().actorAddress(), methodName, request -> {
                final Request<BasicRequest> basicRequest = request.castPayload(BasicRequest.class);
                // Transactional calls must not carry a channel transmitter; a request with one
                // fails this state check.
                Checks.checkStateNull(basicRequest.channelTransmitter());
                // A caller that has already seen a newer revision than this objectbase holds is
                // refused with a conflict: minRevision 12 against current revision 10 fails, while
                // 10 against 10 passes.
                if (basicRequest.data().payload().sourceInfo().minRevision()
                        > objectbase.getCurrentRevisionID()) {
                    basicRequest.fail(Failure.conflict("Revision of call greater than remote object revision!"));
                    return;
                }

                // If enqueueing is refused, for example during stop, the requester gets the
                // failure through basicRequest.fail.
                enqueueOperation(new CallOperation(getActor(), basicRequest, call, true),
                        basicRequest::fail);
            });
            return com.calnolio.actor.async.Promise.okVoid();
        });
        // Returns success at once, without waiting for the deferred listener registration.
        return com.calnolio.actor.async.Promise.okVoid();
    }

    public com.calnolio.actor.async.Promise<Void> injectReadOperation(String methodName,
                                                                     IoFunction<ArgsReader, CallResult<?>> call) {
        registerOperation(()-> {
            endpoint().listenForRequests(getActor().actorAddress(), methodName, request -> {
                final Request<BasicRequest> basicRequest = request.castPayload(BasicRequest.class);
                Checks.checkStateNull(basicRequest.channelTransmitter());
                if (basicRequest.data().payload().sourceInfo().minRevision()
                        > objectbase.getCurrentRevisionID()) {
                    basicRequest.fail(Failure.conflict("Revision of call greater than remote object revision!"));
                    return;
                }

                // Same checks as the write variant, but the flag false queues the call on
                // readQueue, so it runs on its own read worker.
                enqueueOperation(new CallOperation(getActor(), basicRequest, call, false),
                        basicRequest::fail);
            });
            return com.calnolio.actor.async.Promise.okVoid();
        });
        return com.calnolio.actor.async.Promise.okVoid();
    }

    public void createSnapshot(WParticleTunnel tunnel) throws ObjectbaseException, InterruptedException {
        // Writes the whole objectbase into the tunnel on the calling thread, not through the
        // transaction queues, and may block.
        objectbase.beam(tunnel);
    }

    public <T> com.calnolio.actor.async.Promise<T> runInWriteTransaction(
            Callable<com.calnolio.actor.async.Promise<T>> operation) {
        // Both runIn* variants go through startTransaction, so they must be called from this actor
        // and outside any transaction.
        return startTransaction(operation, true);
    }

    public <T> com.calnolio.actor.async.Promise<T> runInReadTransaction(
            Callable<com.calnolio.actor.async.Promise<T>> operation) {
        return startTransaction(operation, false);
    }

    @Override
    public ObjectbaseActor getActor() {
        return (ObjectbaseActor) super.getActor();
    }

    //===== Life cycle methods

    /**
     * Ensures that the objectbase is properly released.
     */
    @Override
    protected void stopActor(Runnable callback) {
        // Each step is null-checked because stop can follow a start whose objectbase opening
        // failed before these fields were set.
        if (statistics != null) {
            statistics.offStatisticsListeners();
        }

        if (backupStrategy != null) {
            backupStrategy.uninstall();
        }

        if (objectbase!=null) { // might be null if objectbase creation failed
            // Release runs on the objectbase worker executor to keep it off the event loop; its
            // errors are logged and swallowed, and super.stopActor runs once the blocking task
            // ends, whether or not it failed.
            director().getObjectbaseWorkerExecutor()
                    .executeBlocking(promise -> {
                        try {
                            objectbase.release(true);
                        } catch (final ObjectbaseException | IOException e) {
                            Tracer.enhanceThrowable(e);
                            actorLog().defectLogger().red("Exception during release of objectbase!", e);
                        }
                        promise.complete();
                    }, result -> {
                        if (result.failed()) {
                            Tracer.enhanceThrowable(result.cause());
                            actorLog().defectLogger().red("Unexpected error during objectbase release!", result.cause());
                        }
                        super.stopActor(callback);
                    });
        } else {
            super.stopActor(callback);
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    @NotNull
    public RunContext currentRunContext() {
        // When no TransactionVerticle is current, the caller is outside any transaction worker and
        // gets RunContext.NONE, which startTransaction uses to reject nested transactions.
        final TransactionVerticle worker = TransactionVerticle.current();
        return worker==null ? RunContext.NONE : worker.runContext();
    }

    //===== Internal implementation details

    @Override
    protected <T> void fireEvent(String channel, T data,
            IoBiConsumer<? super T, EventValueWriter> dataWriter) {
        try {
            // Write data into byte-array
            IByteList dataBytes = IoUtil.toBytes(dataWriter, data);
            // Each event is stamped with the objectbase revision current at the moment it is
            // fired.
            Event event = new Event(getActor().actorAddress(), objectbase.getCurrentRevisionID(),
                    channel, dataBytes);

            // Publish on the EventBus
            vertx.eventBus().publish(Topics.event(getActor().actorAddress(), channel), event);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public ObjectbaseStatisticsApi getStatisticsAccess() {
        return statistics;
    }

    public ObjectbaseObserverApi getObserverAccess() {
        return observerApi;
    }

    Objectbase getObjectbase() {
        return objectbase;
    }

    @Override
    protected <T extends RCollection, V, R extends ChangeEventReplication, E extends ChangeEvent<T, R>>
    void registerObserve(@NotNull String channel,
            @NotNull IoFunction<ArgsReader, ObservePromise<T>> func,
            @NotNull Function<T, V> targetSelector,
            @NotNull IoBiConsumer<V, ReturnValueWriter> resultWriter,
            @NotNull IoBiConsumer<Object, EventValueWriter> initialValueWriter,
            @NotNull BiFunction<T, Integer, E> changeEventFactory,
            @NotNull BiConsumer<T, Consumer<E>> changeEventAttacher,
            @NotNull BiConsumer<T, Consumer<E>> changeEventDetacher) {
        // On transactional channels, an ObserveRequest starts a subscription through
        // handleObserveRequest, while any other request is a one-off read that maps the observed
        // value through targetSelector and writes it with resultWriter.
        if (isReservedName(channel)) {
            registerOperation(() -> {
                endpoint().listenForRequests(getActor().actorAddress(), channel, request -> {
                    if (request.isPayloadInstanceOf(ObserveRequest.class)) {
                        handleObserveRequest(request.castPayload(ObserveRequest.class), func,
                                initialValueWriter, changeEventFactory, changeEventAttacher,
                                changeEventDetacher);
                    } else {
                        final Request<BasicRequest> basicRequest =
                                request.castPayload(BasicRequest.class);
                        Checks.checkStateNull(basicRequest.channelTransmitter());

                        IoFunction<ArgsReader, CallResult<?>> call = args -> {
                            ObservePromise<T> promise = func.apply(args);
                            return CallResult.of(promise.thenMap(targetSelector), resultWriter);
                        };

                        // One-off observe reads are queued as read transactions, so each runs on
                        // its own read worker.
                        enqueueOperation(new CallOperation(getActor(), basicRequest, call, false),
                                basicRequest::fail);
                    }
                });
                return com.calnolio.actor.async.Promise.okVoid();
            });
        } else {
            // Channels with the system prefix keep the base class handling, outside the
            // transaction queues.
            super.registerObserve(channel, func, targetSelector, resultWriter, initialValueWriter,
                    changeEventFactory, changeEventAttacher, changeEventDetacher);
        }
    }

    @Override
    protected void afterPromisesWereFailed(@NotNull Runnable callback) {
        // Every queued write and then every queued read fails with SHUTDOWN; operations already
        // running on a worker are not interrupted.
        while (!writeQueue.isEmpty()) {
            QueuedOperation queuedOperation = writeQueue.remove();
            queuedOperation.failureHandler.accept(Failure.ofReason(Failure.BasicReason.SHUTDOWN,
                    "The actor " + getActor().actorAddress() + " '" + getActor().name()
                            + "' has shut down!"));
        }
        while (!readQueue.isEmpty()) {
            QueuedOperation queuedOperation = readQueue.remove();
            queuedOperation.failureHandler.accept(Failure.ofReason(Failure.BasicReason.SHUTDOWN,
                    "The actor " + getActor().actorAddress() + " '" + getActor().name()
                            + "' has shut down!"));
        }

        // If nothing is running, the stop continues at once; otherwise the callback waits for the
        // last worker to finish.
        if (readWorkers.isEmpty() && writeWorker.isIdle()) {
            callback.run();
        } else {
            shutdownCallback = callback;
        }
    }

    @Override
    protected com.calnolio.actor.async.Promise<Void> applyLifecycleTimeout(
            com.calnolio.actor.async.Promise<Void> promise) {
        // The promise is returned as is, without any timeout from the base class.
        return promise;
    }

    // True for every name that must run inside a transaction, i.e. all names except
    // those with the system prefix (the single exception below also counts as transactional).
    private boolean isReservedName(String methodName) {
        return methodName.equals("779,4891/4212/14")
                || !methodName.startsWith("779,4891/4212/");
    }

    private void openObjectbase(ObjectbaseActorConfiguration config,
            Promise<Objectbase> promise) {
        // Precedence is an external objectbase, then a directory, then a transient objectbase;
        // with a directory, a snapshot tunnel is preferred to creating default roots, and any
        // exception fails the promise.
        try {
            final DirectoryPath objectBaseDirectory = config.objectBaseDirectory();
            final Objectbase externalObjectBase = config.objectBase();
            if (externalObjectBase != null) {
                promise.complete(externalObjectBase);

            } else if (objectBaseDirectory != null) {
                final RParticleTunnel snapshotTunnel = config.snapshotTunnel();

                final FileBasedObjectbase fbObjectbase;
                if (snapshotTunnel != null) {
                    fbObjectbase = Objectbases.initFileBasedFromTunnel(objectBaseDirectory,
                            config.createOptions(), snapshotTunnel);
                } else {
                    // The roots callback adds each root through ManagedTxn.current(), so it relies
                    // on running inside a transaction.
                    fbObjectbase = Objectbases.initFileBased(objectBaseDirectory,
                            config.createOptions(), () -> {
                                // create default roots
                                final RMap<Integer, BeamableObject> newRoots =
                                        getActor().initObjectbaseRoots();
                                newRoots.forEach(i ->
                                        ManagedTxn.current().objectbase()
                                                .addRoot(i.key(), i.value()));
                            });
                }

                promise.complete(fbObjectbase);

            } else {
                // No directory configured: use a transient Objectbase
                Objectbase memObjectbase  = Objectbases.createTransient();
                // The transient objectbase gets its roots in a write transaction named "init", so
                // they are rebuilt on every start.
                memObjectbase.executeWrite("init", () -> {
                    // create default roots
                    final RMap<Integer, BeamableObject> roots = getActor().initObjectbaseRoots();
                    roots.forEach(i -> memObjectbase.addRoot(i.key(), i.value()));
                });
                promise.complete(memObjectbase);
            }
        } catch (final Exception e) {
            promise.fail(e);
        }
    }

    private <T extends RCollection, R extends ChangeEventReplication, E extends ChangeEvent<T, R>>
    void handleObserveRequest(@NotNull Request<ObserveRequest> request,
            @NotNull IoFunction<ArgsReader, ObservePromise<T>> func,
            @NotNull IoBiConsumer<Object, EventValueWriter> initialValueWriter,
            @NotNull BiFunction<T, Integer, E> changeEventFactory,
            @NotNull BiConsumer<T, Consumer<E>> changeEventAttacher,
            @NotNull BiConsumer<T, Consumer<E>> changeEventDetacher) {

        // Detaching a change listener runs in its own queued write transaction; a SHUTDOWN failure
        // means the actor is already stopping and is treated as success, and other failures
        // propagate.
        BiConsumer<T, Consumer<E>> transactionalDetacher = (target, listener) ->

                runInWriteTransaction(() -> {
                    changeEventDetacher.accept(target, listener);
                    return getActor().okVoid();

                }).catchThenAwait((Failure f) -> {
                    if (f.reason() == Failure.BasicReason.SHUTDOWN) {
                        // If actor was already shut down, then we just ignore this.
                        return com.calnolio.actor.async.Promise.okVoid();
                    } else {
                        return com.calnolio.actor.async.Promise.failed(f);
                    }
                });

        // The subscription is queued like any other operation; if enqueueing is refused, the
        // requester gets the failure through request::fail.
        enqueueOperation(new ObserveOperation(getActor(), request, func, initialValueWriter,
                        changeEventFactory, changeEventAttacher, transactionalDetacher),
                request::fail);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private <T> com.calnolio.actor.async.Promise<T> startTransaction(
            Callable<com.calnolio.actor.async.Promise<T>> call, boolean writeTxn) {
        // Transactions can only be started from this actor's own execution; a call from another
        // actor is rejected at once.
        if (Actor.current() != getActor()) {
            throw new IllegalStateException("Cannot start transaction for actor '" + getActor()
                        + "' from context of actor '" + Actor.current() + "'");
        }

        // Nesting is refused: code already running on a transaction worker has a RunContext other
        // than NONE.
        if (currentRunContext() != RunContext.NONE) {
            throw new IllegalStateException(
                    "Cannot start transaction from within another transactions");
        }

        // The pending promise goes back to the caller at once; if enqueueing is refused it is
        // failed through promise::fail.
        final PendingPromise promise = getActor().promisePending();
        enqueueOperation(new PendingTransactionOperation(getActor(), promise, call, writeTxn),
                promise::fail);
        return promise;
    }

    private void enqueueOperation(@NotNull TransactionOperation<?> txn,
            @NotNull Consumer<Failure> failureHandler) {
        assert Vertx.currentContext() == context : "No synchronization required because we are " +
                "always on the same context";

        // Once stop has begun, new operations fail immediately with SHUTDOWN instead of being
        // queued, so nothing is left behind in the drained queues.
        if (isStopInProgress()) {
            failureHandler.accept(Failure.ofReason(Failure.BasicReason.SHUTDOWN,
                    "The actor " + getActor().actorAddress() + " '" + getActor().name()
                            + "' has shut down!"));
            return;
        }

        QueuedOperation operation = new QueuedOperation(failureHandler, txn);
        // Writes wait for the single write worker, while each read gets a new worker, so reads can
        // run alongside each other and alongside a write.
        if (txn.writeTransaction()) {
            writeQueue.add(operation);
            runNextWriteTransaction();
        } else {
            readQueue.add(operation);
            startReadTransactionWorker();
        }
    }

    private void runNextWriteTransaction() {
        // Called from enqueueing, from deployment completion and from the idle callback; this
        // guard makes the extra calls harmless.
        if (!writeWorker.isIdle() || writeQueue.isEmpty()) {
            return;
        }

        QueuedOperation operation = writeQueue.remove();
        writeWorker.execute(operation.operation);
    }

    private void startReadTransactionWorker() {
        // The worker is added before deployment completes, so a shutdown started meanwhile also
        // waits for it.
        TransactionVerticle worker = new TransactionVerticle(this, this::onReadWorkerFinished);
        readWorkers.add(worker);
        vertx.deployVerticle(worker, new DeploymentOptions().setWorker(true), result -> {
            assert Vertx.currentContext() == context : "No synchronization required because we " +
                    "are on the same context as in startTransaction()";

            // Every deployment removes one entry from the read queue, so the number of read
            // workers matches the number of queued reads. A failed deployment fails that entry
            // with an error receipt instead of running it. The queue is empty once stopping has
            // drained it; a worker with nothing to run, or that failed to deploy, is finished at
            // once so that the stop does not wait for it.
            QueuedOperation operation = readQueue.poll();
            if (result.succeeded() && operation != null) {
                worker.execute(operation.operation);
            } else {
                if (result.failed()) {
                    // logBug returns a receipt, and the requester whose entry was polled gets that
                    // receipt in the error failure.
                    Uuid receipt = logBug(result.cause());
                    if (operation != null) {
                        operation.failureHandler.accept(Failure.error(receipt));
                    }
                }
                onReadWorkerFinished(worker);
            }
        });
    }

    private void onWriteWorkerIdle(@NotNull TransactionVerticle worker) {
        // Only the single write worker is wired to this callback.
        assert worker == writeWorker;

        // During stop no further write is started; the queue has already been drained by
        // afterPromisesWereFailed.
        if (!isStopInProgress()) {
            runNextWriteTransaction();
        }

        // If this was the last busy worker, the deferred stop runs here and is cleared so it runs
        // only once.
        if (shutdownCallback != null && readWorkers.isEmpty() && writeWorker.isIdle()) {
            shutdownCallback.run();
            shutdownCallback = null;
        }
    }

    private void onReadWorkerFinished(@NotNull TransactionVerticle worker) {
        // Read workers serve a single operation, so each is dropped from the set and undeployed
        // once it finishes.
        readWorkers.remove(worker);
        vertx.undeploy(worker.deploymentID());

        // Same completion check as the write side, so whichever worker finishes last triggers the
        // stored stop.
        if (shutdownCallback != null && readWorkers.isEmpty() && writeWorker.isIdle()) {
            shutdownCallback.run();
            shutdownCallback = null;
        }
    }

    @EnhancedBySuperJava
    private static final class RunContextExecutor implements ExecutorInterface {

        private final ObjectbaseBrain brain;

        private RunContextExecutor(ObjectbaseBrain brain) {
            this.brain = brain;
        }

        @Override
        public void schedule(RunContext context, Runnable runnable) {
            if (context instanceof ActorRunContext) {
                final TransactionVerticle worker = ((ActorRunContext) context).getOwner();
                // A context whose worker is no longer the write worker or a live read worker is
                // treated as obsolete and rejected, instead of running work on a retired worker.
                if (brain.writeWorker==worker || brain.readWorkers.contains(worker)) {
                    worker.execute(context, runnable);
                    return;
                } else {
                    throw new IllegalArgumentException("RunContext is obsolete or belongs to another objectbase actor");
                }
            } else if (context!=RunContext.NONE) {
                throw new IllegalArgumentException("RunContext does not belong to this actor");
            }

            // RunContext.NONE work runs on the brain's own Vert.x context.
            brain.context.runOnContext(ignored -> runnable.run());
        }
    }

    @EnhancedBySuperJava
    private static final class QueuedOperation {

        @NotNull
        private final Consumer<Failure> failureHandler;

        @NotNull
        private final TransactionOperation<?> operation;

        private QueuedOperation(@NotNull Consumer<Failure> failureHandler,
                @NotNull TransactionOperation<?> operation) {
            this.failureHandler = failureHandler;
            this.operation = operation;
        }
    }
}
