/*
 * Runs one stage by building a single Vert.x instance from the stage config, then starting the
 * controller and log-query actors, followed by any injected actors. Each actor is deployed as a
 * brain verticle and tracked in an ActorEntry that moves from STARTING to RUNNING to STOPPING and
 * then to STOPPED. The entry map and the set of running addresses change only under the director's
 * lock, while deploy and undeploy results arrive on Vert.x threads. Wrapped brain executors record
 * when a runnable takes an event loop, and a supervisor thread uses these times to stop stuck
 * actors. Shutdown stops actors newest first, closes the worker executor, Vert.x and possibly the
 * log manager, then reports any stop failures.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor._stageintegration.Tracer;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor.worker.Worker;
import com.calnolio.actor_stage.EventQueueActor;
import com.calnolio.actor_stage.Stage;
import com.calnolio.actor_stage.StageConfig;
import com.calnolio.actor_stage.StageExceptionHandler;
import com.calnolio.actor_stage.StageState;
import com.calnolio.actor_stage._communication.Communication;
import com.calnolio.actor_stage._communication.local.LocalCodec;
import com.calnolio.actor_stage._objectbase.ObjectbaseBrain;
import com.calnolio.actor_stage._systemactors.LogQueryActor;
import com.calnolio.actor_stage._systemactors.StageControllerActor;
import com.calnolio.actor_stage._util.AnnotationUtil;
import com.calnolio.actor_stage.failure.MultipleFailureReason;
import com.calnolio.actor_stage.message._internal.BeamableMessageCodec;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.sugar.EventQueue;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLog;
import com.calnolio.log.ActorLogConfig;
import com.calnolio.log.LogManager;
import com.calnolio.log.LogManagerFactory;
import com.calnolio.log.LogQueryExecutor;
import com.calnolio.log.SourceSystemID;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The runtime behind a {@link Stage}: owns the Vert.x instance, the log, the actors with their
 * brains, the worker registry and the stage state.
 */
@EnhancedBySuperJava
public final class Director {

    private final Stage stage;
    private final StageConfig config;
    private final StageExceptionHandler exceptionHandler;
    private final LogManager logManager;
    /**
     * True when the log manager was created here; only then is it closed at shutdown.
     */
    private final boolean ownsLogManager;
    /**
     * Random per director; it forms the stage log's source id, the prefix of every actor log id
     * (id + "/" + address) and the names of the supervisor, exception-handler and internal
     * executor threads.
     */
    private final String id = Uuid.ofRandom().toString();
    private final ActorLog stageLog;
    private final Vertx vertx;
    private final WorkerExecutor objectbaseWorkerExecutor;
    private final Communication communication;
    private final StageControllerActor controller;
    private final LogQueryActor logQueryActor;
    /**
     * A thread of the director's own: it deploys the brains (so that no brain becomes the Vert.x
     * child of the actor that asked for it) and runs the watchdog, which a blocked event loop
     * cannot hold back.
     */
    private final ScheduledExecutorService supervisor;
    /**
     * Brains with a runnable running on an event-loop thread, with its System.nanoTime() start.
     */
    private final Map<Brain, Long> runningSince = new ConcurrentHashMap<>();

    /**
     * Volatile because setState runs on the caller's thread, under the lock and in Vert.x close
     * callbacks, while other threads read it without the lock. startActor compares it by enum
     * order, so PREPARE_STOP and every later state refuse new actors.
     */
    private volatile StageState state = StageState.CONFIGURING;
    /**
     * A copy-on-write list lets setState iterate while other threads add or remove listeners, and
     * lets a listener remove itself during its own call.
     */
    private final List<Consumer<StageState>> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this director; start copies it once under the lock, so actors injected after that
     * copy are never started by start.
     */
    private final List<Actor> injectedActors = new ArrayList<>();
    /**
     * Started and starting actors in start order. Changed together with runningActors under the
     * lock of this director.
     */
    private final Map<ActorAddress, ActorEntry> actors = new LinkedHashMap<>();
    /**
     * Holds only addresses whose brain has launched. It receives inject when an actor reaches
     * RUNNING and absent when its entry is removed, and these changes reach the listeners
     * registered below.
     */
    private final WSet<ActorAddress> runningActors = WSet.of();
    private final Map<ClassId, Function<ActorAddress, ? extends Worker>> workerFactories = new ConcurrentHashMap<>();
    /**
     * Set by the first shutdown call; every later call returns this same promise instead of
     * starting a second stop chain.
     */
    @Nullable
    private Promise<Void> shutdownPromise;

    public Director(Stage stage, StageConfig config, StageExceptionHandler exceptionHandler, LogManager logManager) {
        this(stage, config, exceptionHandler, logManager, false);
    }

    public Director(Stage stage, StageConfig config, StageExceptionHandler exceptionHandler,
            DirectoryPath logDirectory, ActorLogConfig logConfig) {
        this(stage, config, exceptionHandler, LogManagerFactory.create(logDirectory, logConfig), true);
    }

    private Director(Stage stage, StageConfig config, StageExceptionHandler exceptionHandler,
            LogManager logManager, boolean ownsLogManager) {
        this.stage = stage;
        this.config = config;
        this.exceptionHandler = exceptionHandler;
        this.logManager = logManager;
        this.ownsLogManager = ownsLogManager;
        // The stage log uses the bare id as its source, while actor logs append "/" and the
        // address.
        this.stageLog = logManager.createActorLog(SourceSystemID.of(id));

        // The actor threshold is not a Vert.x option; the watchdog below handles it.
        vertx = Vertx.vertx(new VertxOptions()
                .setEventLoopPoolSize(config.actorPoolSize())
                .setWorkerPoolSize(config.workerPoolSize())
                .setBlockedThreadCheckInterval(config.checkInterval())
                .setBlockedThreadCheckIntervalUnit(config.checkIntervalUnit())
                .setMaxEventLoopExecuteTime(config.warningThreshold())
                .setMaxEventLoopExecuteTimeUnit(config.warningThresholdUnit())
                .setMaxWorkerExecuteTime(config.workerExecutionThreshold())
                .setMaxWorkerExecuteTimeUnit(config.workerExecutionThresholdUnit()));
        // An uncaught throwable on a Vert.x thread is not tied to any actor, so it is logged and
        // handled with a null actor.
        vertx.exceptionHandler(t -> handleException(t, null));
        // Channels send with the "local" codec, and events are published without a codec name.
        LocalCodec.register(vertx.eventBus());
        // With a default codec registered, Event objects can be sent or published without naming a
        // codec.
        vertx.eventBus().registerDefaultCodec(Event.class, new BeamableMessageCodec<>(Event.class));
        // A pool of internalBlockingPoolSize threads whose tasks are held to the worker execution
        // threshold. It is closed first in dispose, before Vert.x itself.
        objectbaseWorkerExecutor = vertx.createSharedWorkerExecutor("stage-" + id + "-internal",
                config.internalBlockingPoolSize(), config.workerExecutionThreshold(), config.workerExecutionThresholdUnit());

        // Communication and the controller receive this director while the constructor is still
        // running, before the supervisor field is assigned.
        communication = new Communication(this);
        controller = new StageControllerActor(ActorAddress.of(Stage.CONTROLLER_ADDRESS), this);
        logQueryActor = new LogQueryActor(ActorAddress.of(Stage.LOGQUERY_ADDRESS), logManager.queryExecutor());
        // A single daemon thread runs brain deployments and watchdog passes one at a time, and it
        // does not keep the JVM alive.
        supervisor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stage-" + id + "-supervisor");
            thread.setDaemon(true);
            return thread;
        });
    }

    //===== Stage life cycle

    /**
     * Starts the system actors, then the injected actors one after the other. The first failed
     * start shuts the stage down (nobody could do so later) and then fails the returned promise.
     */
    public Promise<Void> start() {
        setState(StageState.STARTING);
        // The check interval is converted to nanoseconds; for example 1 SECONDS gives
        // 1_000_000_000. Fixed delay means a slow watch pass pushes the next pass back instead of
        // piling passes up.
        long interval = config.checkIntervalUnit().toNanos(config.checkInterval());
        supervisor.scheduleWithFixedDelay(this::watchActors, interval, interval, TimeUnit.NANOSECONDS);

        // The system actors come first, so they run before any injected actor starts. List.of is
        // immutable, which is why the result is copied into an ArrayList before the injected
        // actors are added.
        List<Actor> initial = new ArrayList<>(List.of(controller, logQueryActor));
        synchronized (this) {
            initial.addAll(injectedActors);
        }
        // inSequence halts at the first failed start, and later actors are never tried. For
        // example, if injected actor B fails after A, shutdown stops A, then the log-query actor,
        // then the controller. Any shutdown failure is replaced by ok, so the promise fails with
        // B's start failure.
        return inSequence(initial, this::startActor).<Void>thenMap(v -> {
            setState(StageState.RUNNING);
            return null;
        }).catchThenAwait(failure -> shutdown().catchThenAwait(f -> Promise.okVoid())
                .thenAwait(v -> Promise.<Void>failed(failure)));
    }

    /**
     * Stops all actors (latest started first, so the system actors go last), then closes Vert.x
     * with the remote stages deployed on it and the own log manager. Failed stops are collected and
     * reported once the stage is disposed.
     */
    public synchronized Promise<Void> shutdown() {
        if (shutdownPromise != null) {
            return shutdownPromise;
        }
        // Entering PREPARE_STOP under the lock makes every later startActor fail, so no new entry
        // appears while the stop chain runs.
        setState(StageState.PREPARE_STOP);
        // Only RUNNING entries are stopped; entries still STARTING or already STOPPING are left to
        // their own callbacks. Reversing the LinkedHashMap's start order stops the newest actor
        // first.
        List<Actor> running = new ArrayList<>();
        for (ActorEntry entry : actors.values()) {
            if (entry.state == ActorState.RUNNING) {
                running.add(entry.actor);
            }
        }
        Collections.reverse(running);
        // Stop failures are written from Vert.x callback threads, so the map is synchronized. Its
        // insertion order keeps the order in which the failures occurred for the combined reason.
        Map<ActorAddress, Failure> failures = Collections.synchronizedMap(new LinkedHashMap<>());
        // Each stop failure is recorded and turned into success, so one failing actor does not
        // keep the actors started before it from being stopped.
        shutdownPromise = inSequence(running, actor -> stopActor(actor).catchThenAwait(f -> {
            failures.put(actor.actorAddress(), f);
            return Promise.okVoid();
        })).thenAwait(v -> dispose(failures));
        return shutdownPromise;
    }

    private Promise<Void> dispose(Map<ActorAddress, Failure> failures) {
        setState(StageState.STOPPING);
        // Ends the watchdog and drops any brain deployments still queued on the supervisor thread.
        supervisor.shutdownNow();
        PendingPromise<Void> disposed = Promise.pending();
        // The close callbacks nest: the internal executor closes first, then Vert.x, then the log
        // manager. The results of both closes are not inspected, so the stage reaches DISPOSED
        // even when one of them fails.
        objectbaseWorkerExecutor.close(executorClosed -> vertx.close(vertxClosed -> {
            if (ownsLogManager) {
                try {
                    logManager.close();
                } catch (Exception e) {
                    // This failure is logged through stageLog, which belongs to the log manager
                    // that just failed to close.
                    logBug(e, null);
                }
            }
            // DISPOSED is announced to listeners before the returned promise completes. No
            // failures gives ok; exactly one failure is passed on unchanged. Two or more failures
            // are combined into a MultipleFailureReason keyed by address string.
            setState(StageState.DISPOSED);
            if (failures.isEmpty()) {
                disposed.ok(null);
            } else if (failures.size() == 1) {
                disposed.fail(failures.values().iterator().next());
            } else {
                MultipleFailureReason reason = MultipleFailureReason.of(failures, ActorAddress::toString);
                disposed.fail(Failure.ofReason(reason, reason.toString()));
            }
        }));
        return disposed;
    }

    public StageState getCurrentStageState() {
        return state;
    }

    public void onStateChanged(@NotNull Consumer<StageState> callback) {
        stateListeners.add(callback);
    }

    public void offStateChanged(@NotNull Consumer<StageState> callback) {
        stateListeners.remove(callback);
    }

    /**
     * The state is written before the listeners run, so a listener that reads getCurrentStageState
     * sees the new value. A throwing listener does not stop the others; its throwable goes to
     * handleException, which logs it and starts a handler thread.
     */
    private void setState(StageState newState) {
        state = newState;
        for (Consumer<StageState> listener : stateListeners) {
            try {
                listener.accept(newState);
            } catch (Throwable t) {
                handleException(t, null);
            }
        }
    }

    //===== Actors

    /**
     * Queues actors to be started by {@link #start()}, after the system actors and in this order.
     */
    public synchronized void injectActors(Actor... actors) {
        // Takes effect only if called before start copies the list.
        Collections.addAll(injectedActors, actors);
    }

    public Promise<Void> startActor(Actor actor) {
        return startActor(actor, false);
    }

    /**
     * Deploys a brain for the actor (workers on a Vert.x worker thread). The actor joins the
     * running actors once its brain has started.
     */
    private Promise<Void> startActor(Actor actor, boolean worker) {
        ActorAddress address = actor.actorAddress();
        ActorEntry entry;
        // Checking and reserving happen under one lock. The entry is put into actors before
        // deployment, so a second start at the same address fails with a conflict even while the
        // first start is still deploying.
        synchronized (this) {
            if (state.compareTo(StageState.PREPARE_STOP) >= 0) {
                return Promise.failed(Failure.ofReason(Failure.BasicReason.SHUTDOWN,
                        "The stage " + id + " is shutting down; cannot start " + actor + "!"));
            }
            if (actors.containsKey(address)) {
                return Promise.failed(Failure.conflict("An actor with address " + address + " is already running on the stage!"));
            }
            // createBrain runs inside the lock, so a brain that throws on construction leaves no
            // entry behind.
            try {
                entry = new ActorEntry(actor, createBrain(actor), worker);
            } catch (IllegalStateException e) {
                // e.g. the actor is still attached to the brain of an earlier start
                return Promise.failed(Failure.badRequest(e.getMessage()));
            }
            actors.put(address, entry);
        }
        PendingPromise<Void> started = Promise.pending();
        // Runs on the supervisor thread; the result callback arrives on a Vert.x thread. A failed
        // deployment removes the entry so that the address can be started again.
        supervisor.execute(() -> vertx.deployVerticle(entry.brain, new DeploymentOptions().setWorker(worker), deployed -> {
            if (deployed.failed()) {
                remove(entry);
                started.fail(toFailure(deployed.cause()));
                return;
            }
            // The brain is deployed; launching loads the operations and runs afterStart.
            entry.brain.launch().thenDontWait(() -> {
                // The entry state and runningActors change together under the lock, which the
                // actors map requires, so running-actor listeners are called while this lock is
                // held.
                synchronized (this) {
                    entry.state = ActorState.RUNNING;
                    runningActors.inject(address);
                }
                started.ok(null);
            }, failure -> undeploy(entry, undeployed -> started.fail(failure)));
        }));
        return started;
    }

    private Brain createBrain(Actor actor) {
        // ObjectbaseActor is checked before EventQueueActor, so an actor that is both gets an
        // ObjectbaseBrain.
        if (actor instanceof ObjectbaseActor) {
            return new ObjectbaseBrain(this, (ObjectbaseActor) actor);
        }
        if (actor instanceof EventQueueActor) {
            // Everything the actor runs goes to the queue's own thread.
            EventQueue queue = ((EventQueueActor) actor).eventQueue();
            // The third argument builds, per brain, an executor that ignores the run context and
            // hands each runnable to the actor's event queue.
            return new Brain(this, actor, brain -> (runContext, runnable) -> queue.execute(runnable));
        }
        return new Brain(this, actor);
    }

    public Promise<Void> stopActor(Actor actor) {
        ActorEntry entry;
        synchronized (this) {
            entry = actors.get(actor.actorAddress());
            // The identity check means another actor object that happens to share the address is
            // reported as not running, and the entry stays untouched.
            if (entry == null || entry.actor != actor || entry.state != ActorState.RUNNING) {
                return Promise.failed(Failure.notFound("The actor " + actor + " is not running on the stage!"));
            }
            // STOPPING is set before the lock is released, so a second stopActor gets notFound and
            // the watchdog skips this entry on its later passes.
            entry.state = ActorState.STOPPING;
        }
        PendingPromise<Void> stopped = Promise.pending();
        undeploy(entry, result -> {
            if (result.succeeded()) {
                stopped.ok(null);
            } else {
                stopped.fail(toFailure(result.cause()));
            }
        });
        return stopped;
    }

    /**
     * Undeploys the brain and removes the actor's entry. Vert.x fails the undeploy of a brain whose
     * child deployment (e.g. a finished read worker of an objectbase actor) undeploys itself at the
     * same moment; the brain is then still deployed and the undeploy is tried again.
     */
    private void undeploy(ActorEntry entry, Handler<AsyncResult<Void>> undeployed) {
        vertx.undeploy(entry.brain.deploymentID(), result -> {
            // A retry happens only while Vert.x still lists the deployment id, every 10 ms. If the
            // undeploy failed but the id is gone, control falls through, removes the entry and
            // reports the failure.
            if (result.failed() && vertx.deploymentIDs().contains(entry.brain.deploymentID())) {
                vertx.setTimer(10, timer -> undeploy(entry, undeployed));
                return;
            }
            // Vert.x drops the deployment even when the brain's stop failed.
            remove(entry);
            undeployed.handle(result);
        });
    }

    /**
     * Also called when a deployment fails, moving an entry straight from STARTING to STOPPED.
     */
    private synchronized void remove(ActorEntry entry) {
        entry.state = ActorState.STOPPED;
        actors.remove(entry.actor.actorAddress());
        runningActors.absent(entry.actor.actorAddress());
    }

    /**
     * True for starting and stopping actors as well, not only running ones.
     */
    public synchronized boolean hasLocalActor(ActorAddress address) {
        return actors.containsKey(address);
    }

    /**
     * Registers a listener for changes of the running actors and returns the actors running now.
     */
    public synchronized RSet<ActorAddress> registerRunningActorsListener(Consumer<SetChangeEvent<ActorAddress>> listener) {
        // Registering and copying happen under the same lock that guards changes to runningActors,
        // so no change falls between the returned snapshot and the first event.
        runningActors.onSetChanged(listener);
        return WSet.ofAll(runningActors);
    }

    public synchronized void unregisterRunningActorsListener(Consumer<SetChangeEvent<ActorAddress>> listener) {
        runningActors.offSetChanged(listener);
    }

    public void registerObjectbaseActor(ObjectbaseActor actor) {
        // Records the actor's address with its class name in the controller's objectbase registry.
        controller.objectBaseActorRegistry().register(actor.actorAddress(), actor.getClass().getName());
    }

    /**
     * Wraps a brain's executor so that the watchdog sees how long its runnables hold an event-loop
     * thread (workers and event queues run elsewhere and are not watched).
     */
    ExecutorInterface watch(Brain brain, ExecutorInterface executor) {
        return new ExecutorInterface() {
            @Override
            public void schedule(RunContext runContext, Runnable runnable) {
                executor.schedule(runContext, () -> {
                    // Runnables that do not run on an event-loop thread are run directly and leave
                    // no start time.
                    if (!Context.isOnEventLoopThread()) {
                        runnable.run();
                        return;
                    }
                    // The start time is keyed by brain and removed in finally, so a runnable that
                    // throws still clears its entry.
                    runningSince.put(brain, System.nanoTime());
                    try {
                        runnable.run();
                    } finally {
                        runningSince.remove(brain);
                    }
                });
            }

            @Override
            public void stop() {
                executor.stop();
            }
        };
    }

    /**
     * Logs an error for and stops every running actor whose current runnable has held its
     * event-loop thread longer than the actor execution threshold.
     */
    private void watchActors() {
        long now = System.nanoTime();
        // For example, a threshold of 5 SECONDS gives 5_000_000_000 ns. A runnable that started 6
        // s ago exceeds it and its actor is stopped, while one that started 4 s ago is skipped.
        long threshold = config.actorExecutionThresholdUnit().toNanos(config.actorExecutionThreshold());
        for (Map.Entry<Brain, Long> running : runningSince.entrySet()) {
            Actor actor = running.getKey().getActor();
            if (now - running.getValue() <= threshold) {
                continue;
            }
            // The entry is rechecked under the lock so that only the current brain of a RUNNING
            // actor is stopped. Logging and stopping happen after the lock is released.
            synchronized (this) {
                ActorEntry entry = actors.get(actor.actorAddress());
                if (entry == null || entry.brain != running.getKey() || entry.state != ActorState.RUNNING) {
                    continue;
                }
            }
            stageLog.defectLogger().red("The actor " + actor + " ran a handler longer than "
                    + config.actorExecutionThreshold() + " " + config.actorExecutionThresholdUnit() + " and is stopped.");
            stopActor(actor);
        }
    }

    //===== Workers

    public <T extends Worker> void registerWorker(Class<T> workerDefinition, Function<ActorAddress, T> workerFactory) {
        // Registering the same definition again replaces the earlier factory. workerClassId throws
        // before anything is stored if the annotation count is wrong.
        workerFactories.put(workerClassId(workerDefinition), workerFactory);
    }

    public <T extends Worker> void registerWorker(Class<T> workerDefinition, String serviceName,
            Function<ActorAddress, T> serviceFactory) {
        workerFactories.put(workerClassId(workerDefinition).withServiceName(serviceName), serviceFactory);
    }

    public void deregisterWorker(Class<? extends Worker> workerDefinition) {
        // Removes only the plain registration; factories registered under a service name stay
        // until removed with that name.
        workerFactories.remove(workerClassId(workerDefinition));
    }

    public void deregisterWorker(Class<? extends Worker> workerDefinition, String serviceName) {
        workerFactories.remove(workerClassId(workerDefinition).withServiceName(serviceName));
    }

    public boolean isWorkerRegistered(ClassId workerId) {
        return workerFactories.containsKey(workerId);
    }

    /**
     * Starts a new worker at a fresh address.
     *
     * @throws NoSuchElementException if no worker is registered under the id
     */
    public Promise<ActorAddress> startWorker(ClassId workerId) {
        // Throws synchronously instead of returning a failed promise, which is why abortWorker
        // catches NoSuchElementException.
        Function<ActorAddress, ? extends Worker> factory = workerFactories.get(workerId);
        if (factory == null) {
            throw new NoSuchElementException("Worker with id " + workerId + " has not been registered on the stage!");
        }
        // Each call builds a fresh "Worker" address with a random UUID. The start then deploys as
        // a Vert.x worker verticle and resolves with that address.
        Worker worker = factory.apply(ActorAddress.of("Worker", Uuid.ofRandom().toString()));
        return startActor(worker, true).thenMap(v -> worker.actorAddress());
    }

    /**
     * @throws NoSuchElementException if no worker was started at the address
     */
    public Promise<Void> stopWorker(ActorAddress worker) {
        // workerEntry throws before stopActor runs, so the returned promise only reflects stops of
        // known workers.
        return stopActor(workerEntry(worker).actor);
    }

    /**
     * Stops the worker without waiting; a worker that is already gone is ignored.
     */
    public void abortWorker(ActorAddress worker) {
        try {
            // The returned promise is not awaited, so this call returns before the worker has
            // stopped.
            stopWorker(worker);
        } catch (NoSuchElementException e) {
            // already stopped or never started
        }
    }

    private synchronized ActorEntry workerEntry(ActorAddress worker) {
        ActorEntry entry = actors.get(worker);
        // The worker flag check means the address of an ordinary actor is rejected too, so
        // stopWorker can stop only actors started through startWorker.
        if (entry == null || !entry.worker) {
            throw new NoSuchElementException("Worker with address " + worker + " has not been started!");
        }
        return entry;
    }

    private static ClassId workerClassId(Class<? extends Worker> workerDefinition) {
        // Annotations on the class and its interfaces are counted together. Zero or two of them
        // throw IllegalArgumentException, so registering or deregistering such a class fails.
        RSet<ActorApiId> ids = AnnotationUtil.findAnnotations(workerDefinition, ActorApiId.class);
        if (ids.size() != 1) {
            throw new IllegalArgumentException(workerDefinition + " must carry exactly one @ActorApiId (on the class or its interfaces)!");
        }
        ActorApiId id = ids.iterator().next();
        return ClassId.of(id.vendorId(), id.classId());
    }

    //===== Services

    public String getID() {
        return id;
    }

    public Communication getCommunication() {
        return communication;
    }

    public Vertx getVertx() {
        return vertx;
    }

    public EventBus getEventBus() {
        return vertx.eventBus();
    }

    public WorkerExecutor getObjectbaseWorkerExecutor() {
        return objectbaseWorkerExecutor;
    }

    public ActorLog stageLog() {
        return stageLog;
    }

    public ActorLog createActorLog(Actor actor) {
        // Each actor log's source is the stage id followed by "/" and the actor's address, which
        // separates actors of different stages in one log manager.
        return logManager.createActorLog(SourceSystemID.of(id + "/" + actor.actorAddress()));
    }

    public LogQueryExecutor logQueryExecutor() {
        return logManager.queryExecutor();
    }

    /**
     * Logs a throwable nothing expected in red to the stage's defect log and returns the record id.
     */
    public Uuid logBug(Throwable throwable, @Nullable Actor actor) {
        // Runs before the message and throwable are written. The returned record id is what
        // toFailure places in Failure.error.
        Tracer.enhanceThrowable(throwable);
        String prefix = actor == null ? "" : actor + ": ";
        return stageLog.defectLogger().red(prefix + throwable.getMessage(), throwable);
    }

    /**
     * Logs an uncaught throwable as a bug, then hands it to the stage's exception handler on a
     * thread of its own, because the handler may block (e.g. shutdownAndWait) and would otherwise
     * hold an actor's thread.
     */
    public void handleException(Throwable throwable, @Nullable Actor actor) {
        logBug(throwable, actor);
        // Each call starts a new named thread, so the handler for one throwable never runs on the
        // thread that reported it.
        new Thread(() -> exceptionHandler.handle(stage, throwable), "stage-" + id + "-exception-handler").start();
    }

    private Failure toFailure(Throwable throwable) {
        // An ActorRuntimeException carries its own failure, which is passed on unchanged. Any
        // other throwable is logged as a bug, and the failure refers to that log record.
        return throwable instanceof ActorRuntimeException ? ((ActorRuntimeException) throwable).failure()
                : Failure.error(logBug(throwable, null));
    }

    /**
     * Runs the step for each actor after the previous step succeeded.
     */
    private static Promise<Void> inSequence(List<Actor> actors, Function<Actor, Promise<Void>> step) {
        // The chain is built in one pass, but each step runs only once the previous one has
        // succeeded. An empty list yields an ok promise. For [A, B], if step(A) fails, step(B)
        // never runs and A's failure passes to the end.
        Promise<Void> chain = Promise.okVoid();
        for (Actor actor : actors) {
            chain = chain.thenAwait(v -> step.apply(actor));
        }
        return chain;
    }

    @EnhancedBySuperJava
    private static final class ActorEntry {
        private final Actor actor;
        private final Brain brain;
        private final boolean worker;
        private ActorState state = ActorState.STARTING;

        private ActorEntry(Actor actor, Brain brain, boolean worker) {
            this.actor = actor;
            this.brain = brain;
            this.worker = worker;
        }
    }
}
