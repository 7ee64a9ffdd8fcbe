/*
 * Public face of a stage that hands almost every call straight to a Director built in the
 * constructor, which holds the real state. Asynchronous calls return promises. startStage and
 * shutdownAndWait turn those promises into blocking calls through awaitPromise, which waits a
 * bounded time and rethrows any failure as IllegalStateException. Worker registration and
 * state-listener methods return this, so they can be chained.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.worker.Worker;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.actor_stage.remote.StageConnector;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.solo.WOptional;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLog;
import com.calnolio.log.ActorLogConfig;
import com.calnolio.log.LogManager;
import com.calnolio.log.LogQueryExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class Stage {

    /**
     * Starts the typed builder sequence: the returned chooser makes the caller pick exception
     * handling before the log manager, the static context choice and the optional settings.
     */
    public static StageBuilder.ExceptionHandlerChooser of() {
        return new StageBuilderImpl();
    }

    public static final String LOGQUERY_ADDRESS = "2";
    public static final String CONTROLLER_ADDRESS = "controller";

    /**
     * Bound used by awaitPromise for both startup and shutdown. Past 60 seconds the wait ends with
     * an IllegalStateException, even though the operation itself may still be running.
     */
    private static final long TIMEOUT_VALUE = 60;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;

    private final Director director;

    Stage(StageExceptionHandler exceptionHandler, StageConfig stageConfig, LogManager logManager) {
        this.director = new Director(this, stageConfig, exceptionHandler, logManager);
    }

    Stage(StageExceptionHandler exceptionHandler, StageConfig stageConfig, DirectoryPath logDirectory, ActorLogConfig logConfig) {
        this.director = new Director(this, stageConfig, exceptionHandler, logDirectory, logConfig);
    }

    public Promise<Void> startActor(Actor actor) {
        return director.startActor(actor);
    }

    /**
     * Starts every actor at once without waiting between them, and combines one promise per actor
     * in argument order. With no arguments, an empty list is passed to Promise.ofAll.
     */
    public Promise<List<Void>> startActors(Actor... actors) {
        var promiseList = IListBuilder.<Promise<Void>>of();
        for (var actor : actors) {
            promiseList.inject(this.director.startActor(actor));
        }
        return Promise.ofAll(promiseList.build());
    }

    public Promise<Void> stopActor(Actor actor) {
        return director.stopActor(actor);
    }

    public <T extends Worker> Stage registerWorker(Class<T> workerDefinition, Function<ActorAddress,T> workerFactory) {
        this.director.registerWorker(workerDefinition, workerFactory);
        return this;
    }

    public <T extends Worker> Stage registerWorker(Class<T> workerDefinition, String serviceName, Function<ActorAddress,T> serviceFactory) {
        this.director.registerWorker(workerDefinition, serviceName, serviceFactory);
        return this;
    }

    public Stage deregisterWorker(Class<? extends Worker> workerDefinition) {
        this.director.deregisterWorker(workerDefinition);
        return this;
    }

    public Stage deregisterWorker(Class<? extends Worker> workerDefinition, String serviceName) {
        this.director.deregisterWorker(workerDefinition, serviceName);
        return this;
    }

    public Promise<Void> shutdown() {
        return this.director.shutdown();
    }

    /**
     * Blocks the calling thread until shutdown succeeds, fails or times out.
     */
    public void shutdownAndWait() {
        awaitPromise(this.shutdown(), stageLog(), () -> "Could not shut down stage due to failure: ");
    }

    public LogQueryExecutor logQueryExecutor() {
        return this.director.logQueryExecutor();
    }

    Promise<Void> start() {
        return this.director.start();
    }

    void startStage() {
        awaitPromise(this.start(), stageLog(), () -> "Could not start up stage due to failure: ");
    }

    void injectActor(Actor actor) {
        director.injectActors(actor);
    }

    void injectActors(Actor... actors) {
        director.injectActors(actors);
    }

    /**
     * Counts the latch down on both success and failure, so the wait ends either way. A failure is
     * logged in red to the defect logger and kept in a holder so it can be rethrown once the wait
     * is over. The message supplier is called again for each message built.
     */
    private static void awaitPromise(Promise<Void> promise, ActorLog log, Supplier<String> errorMessage) {
        CountDownLatch latch = new CountDownLatch(1);
        WOptional<Failure> failure = WOptional.of();
        promise.thenDontWait(latch::countDown, error -> {
            String fullError = errorMessage.get() + error.message();
            log.defectLogger()
                    .red(fullError);
            failure.set(error);
            latch.countDown();
        });

        try {
            // await returns false only when the timeout passes before either callback has run.
            if (!latch.await(TIMEOUT_VALUE, TIMEOUT_UNIT)) {
                throw new IllegalStateException(errorMessage.get() + "Could not be executed in a timely manner!");
            }
            if (failure.isPresent()) {
                throw new IllegalStateException(errorMessage.get() + failure.get().message());
            }
        } catch (InterruptedException e) {
            // Rethrown as unchecked, so callers of startStage and shutdownAndWait need not handle
            // InterruptedException.
            throw new ShouldNeverHappenException(e);
        }
    }

    public String getStageID() {
        return this.director.getID();
    }

    public void connectServerSideRemoteStage(StageConnector stageConnector) {
        this.director.getCommunication().connectServerSideRemoteStage(stageConnector);
    }

    /**
     * Both connect methods go through the director's communication object; only the client side
     * also passes an email.
     */
    public void connectClientSideRemoteStage(StageConnector stageConnector, String email) {
        this.director.getCommunication().connectClientSideRemoteStage(stageConnector, email);
    }

    public void disconnectRemoteStage(@NotNull StageConnector stageConnector) {
        this.director.getCommunication().disconnectRemoteStage(stageConnector);
    }

    public ActorLog stageLog() {
        return this.director.stageLog();
    }

    public StageState getCurrentStageState() {
        return director.getCurrentStageState();
    }

    public Stage onStateChanged(@NotNull Consumer<StageState> callback) {
        this.director.onStateChanged(callback);
        return this;
    }

    public Stage offStateChanged(@NotNull Consumer<StageState> callback) {
        this.director.offStateChanged(callback);
        return this;
    }
}
