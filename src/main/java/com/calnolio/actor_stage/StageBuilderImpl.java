/*
 * Collects stage settings through chained chooser calls, each storing one value on this builder
 * and returning the same object, then builds and starts a Stage from them in startStage. That
 * method fills in a preset config when none was set and picks the log manager if one was given,
 * otherwise the log directory and config. It may then point the static execution context at the
 * new stage, and injects service-loaded event-queue actors unless headless. Only then does it add
 * the configured actors, worker factories and state listeners, and start the stage.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.worker.Worker;
import com.calnolio.actor_stage.StageBuilder.ExceptionHandlerChooser;
import com.calnolio.actor_stage.StageBuilder.LogManagerChooser;
import com.calnolio.actor_stage.StageBuilder.OptionalConfigurationsChooser;
import com.calnolio.actor_stage.StageBuilder.StaticExecutionContextChooser;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.sugar.EventQueue;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLogConfig;
import com.calnolio.log.LogManager;

import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the Stage builder interface
 */
@EnhancedBySuperJava
final class StageBuilderImpl implements
        ExceptionHandlerChooser, LogManagerChooser, StaticExecutionContextChooser, OptionalConfigurationsChooser {

    /**
     * Passed to the Stage, and also called for static-context failures when updateStaticContext is
     * set.
     */
    private StageExceptionHandler exceptionHandler;
    /**
     * Used by startStage only when logManager is null.
     */
    private DirectoryPath logDirectory;
    private LogManager logManager;
    private StageConfig stageConfig;
    private ActorLogConfig logConfig;
    private boolean updateStaticContext;
    /**
     * False by default, so startStage loads and injects event-queue actors unless headless() was
     * called.
     */
    private boolean headless = false;
    private final WList<Actor> actors = WList.of();
    /**
     * Worker factories keyed by class. The generic types are widened in registerWorker so that
     * different worker types share one map.
     */
    private final WMap<Class<Worker>, Function<ActorAddress,Worker>> workerFactories = WMap.of();
    private final WList<Consumer<StageState>> stateListeners = WList.of();

    @Override
    public @NotNull LogManagerChooser shutdownOnUncaughtThrowable() {
        // The throwable is ignored, and only a non-null stage is shut down.
        exceptionHandler = (stage,t) -> {
            if (stage != null)
                stage.shutdownAndWait();
        };
        return this;
    }

    @Override
    public @NotNull LogManagerChooser withExceptionHandler(@NotNull StageExceptionHandler handler) {
        exceptionHandler = handler;
        return this;
    }

    @Override
    public @NotNull StaticExecutionContextChooser createLogManager(@NotNull DirectoryPath logDirectory) {
        this.logDirectory = logDirectory;
        // A default log config is created here so startStage's directory branch gets a config from
        // either createLogManager overload.
        this.logConfig = new ActorLogConfig();
        return this;
    }

    @Override
    public @NotNull StaticExecutionContextChooser createLogManager(
            @NotNull DirectoryPath logDirectory, @NotNull ActorLogConfig logConfig) {
        this.logDirectory = logDirectory;
        this.logConfig = logConfig;
        return this;
    }

    @Override
    public @NotNull StaticExecutionContextChooser withLogManager(@NotNull LogManager logManager) {
        this.logManager = logManager;
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser updateStaticExecutionContext() {
        // Read only in startStage, where it decides whether the static logger and exception
        // handler are replaced.
        updateStaticContext = true;
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser keepStaticExecutionContext() {
        updateStaticContext = false;
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser withConfiguration(@NotNull StageConfig stageConfig) {
        this.stageConfig = stageConfig;
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser headless() {
        headless = true;
            return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser withActor(@NotNull Actor actor) {
        // Actors are kept in the order added and injected in that order after any event-queue
        // actors.
        actors.inject(actor);
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser withActors(@NotNull Actor... actors) {
        this.actors.injectAll(ObjectIterable.of(actors));
        return this;
    }

    @Override
    public <T extends Worker> @NotNull OptionalConfigurationsChooser registerWorker(
            @NotNull Class<T> workerClass, Function<ActorAddress,T> function) {
        // These unchecked casts let the factory be stored under erased types. startStage hands
        // each pair unchanged to stage.registerWorker.
        workerFactories.inject((Class<Worker>) workerClass, (Function<ActorAddress,Worker>) function);
        return this;
    }

    @Override
    public @NotNull OptionalConfigurationsChooser onStateChange(@NotNull Consumer<StageState> consumer) {
        stateListeners.inject(consumer);
        return this;
    }

    @Override
    public @NotNull Stage startStage() {
        // default values
        if (stageConfig == null) stageConfig = StageConfig.preset();

        // create the stage
        Stage stage;
        // A supplied log manager takes precedence over any log directory.
        if (logManager != null)
            stage = new Stage(exceptionHandler, stageConfig, logManager);
        else {
            // This branch runs only when no log manager was given, so a directory from
            // createLogManager is expected here. The check runs only when assertions are enabled.
            assert logDirectory != null : "It should be impossible to specify neither an logManager nor an logDirectory.";
            stage = new Stage(exceptionHandler, stageConfig, logDirectory, logConfig);
        }

        // static context modifications
        if (updateStaticContext) {
            // From here on, static-context logging goes to this stage's log.
            StaticExecutionContext.setLogger(stage.stageLog());
            // Static-context failures are handed to this stage's handler with this stage, on a thread
            // of its own, because the handler may block (e.g. shutdownAndWait) and would otherwise
            // hold the static thread. The field is read when the lambda runs, not when it is created.
            StaticExecutionContext.setExceptionHandler(t -> new Thread(() -> exceptionHandler.handle(stage,t),
                    StaticExecutionContext.class.getSimpleName() + "-exception-handler").start());
        }

        // integrate event queues if not headless, then the configured actors
        if (!headless) {
            // Each EventQueue implementation found by ServiceLoader is wrapped in an
            // EventQueueActor and injected before the configured actors.
            ServiceLoader<EventQueue> queues = ServiceLoader.load(EventQueue.class);
            for (EventQueue queue : queues)
                stage.injectActor(new EventQueueActor(queue));
        }
        for (Actor actor : actors)
            stage.injectActor(actor);
        // Workers are registered before the stage starts.
        for (RMap.Entry<Class<Worker>,Function<ActorAddress,Worker>> e : workerFactories)
            stage.registerWorker(e.key(), e.value());

        // register state listeners and start the stage
        for (Consumer<StageState> stageStateListener : stateListeners)
            stage.onStateChanged(stageStateListener);
        // Listeners are attached before this call, so state changes caused by starting happen
        // after they are registered.
        stage.startStage();

        return stage;
    }
}
