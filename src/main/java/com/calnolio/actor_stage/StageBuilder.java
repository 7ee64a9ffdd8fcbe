package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.worker.Worker;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLogConfig;
import com.calnolio.log.LogManager;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Each chooser step returns the next interface. The exception handler, log manager and static
 * context must be chosen in that order before startStage() is reachable.
 */
@EnhancedBySuperJava
public final class StageBuilder {

    private StageBuilder() { }

    @EnhancedBySuperJava
    public interface ExceptionHandlerChooser {

        /**
         * Default builder method. This method will use the default exception handling.
         */
        @NotNull
        LogManagerChooser shutdownOnUncaughtThrowable();

        /**
         * Use this method to specify an {@link StageExceptionHandler} as the callback for any uncaught throwables.
         */
        @NotNull
        LogManagerChooser withExceptionHandler(@NotNull StageExceptionHandler callback);
    }

    /**
     * createLogManager variants make the stage create its own log manager. withLogManager reuses
     * the caller's instance, and the caller must close it.
     */
    @EnhancedBySuperJava
    public interface LogManagerChooser {

        @NotNull
        StaticExecutionContextChooser createLogManager(@NotNull DirectoryPath logDirectory);

        @NotNull
        StaticExecutionContextChooser createLogManager(@NotNull DirectoryPath logDirectory,
                                                       @NotNull ActorLogConfig config);

        /**
         * Use this method, if you already created a log manager prior to creating this stage (and
         * there is no other stage/logger with the same name).
         * Using this also means, that you have to close the provided log manager instance manually.
         */
        @NotNull
        StaticExecutionContextChooser withLogManager(@NotNull LogManager logManager);
    }

    /**
     * Decides whether the process-wide StaticExecutionContext is switched to this stage's
     * executor, exception handler and log.
     */
    @EnhancedBySuperJava
    public interface StaticExecutionContextChooser {

        /**
         * Updates the {@link StaticExecutionContext} to use the {@code default executor},
         * {@code default exception handler} and the {@code default actor log} which were created by
         * this stage.
         */
        @NotNull
        OptionalConfigurationsChooser updateStaticExecutionContext();

        /**
         * Do NOT update the {@link StaticExecutionContext} to use the {@code default executor},
         * {@code default exception handler} and the  {@code default actor log} created by this stage.
         */
        @NotNull
        OptionalConfigurationsChooser keepStaticExecutionContext();
    }

    @EnhancedBySuperJava
    public interface OptionalConfigurationsChooser {

        @NotNull
        OptionalConfigurationsChooser withConfiguration(@NotNull StageConfig config);

        @NotNull
        OptionalConfigurationsChooser withActor(@NotNull Actor actor);

        @NotNull
        OptionalConfigurationsChooser withActors(@NotNull Actor... actors);

        @NotNull
        <T extends Worker> OptionalConfigurationsChooser registerWorker(@NotNull Class<T> workerDefinition,
                                                                             Function<ActorAddress, T> workerFactory);

        /**
         * Use this method to indicate, that the resulting stage should not use the UI.
         */
        @NotNull
        default OptionalConfigurationsChooser headless() {
            return this;
        }

        @NotNull
        OptionalConfigurationsChooser onStateChange(@NotNull Consumer<StageState> callback);

        @NotNull
        Stage startStage();
    }
}
