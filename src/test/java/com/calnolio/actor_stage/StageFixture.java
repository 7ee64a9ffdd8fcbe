/*
 * Starts a headless stage for tests with the given actors plus a Driver actor. Every throwable
 * that reaches the stage's exception handler is recorded in errors. A test runs proxy calls on the
 * driver and blocks for their result through call. Construct it, use call, then close it, for
 * example with try-with-resources, to shut the stage down and wait for that to finish.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.file.DirectoryPath;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A headless stage as a user builds it, with a driver actor that makes the calls, since proxies
 * are used from inside an actor. Uncaught throwables are collected in {@link #errors}.
 */
public final class StageFixture implements AutoCloseable {

    public static final class Driver extends Actor {
        public Driver() {
            super(ActorAddress.of("driver"), "driver");
        }
    }

    /**
     * Synchronized because the exception handler adds to it from stage threads while the test
     * thread reads it.
     */
    public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    public final Driver driver = new Driver();
    public final Stage stage;

    public StageFixture(Actor... actors) throws Exception {
        // The default configuration changes only the actor pool, setting it to two threads.
        this(StageConfig.custom().actorPoolSize(2).build(), actors);
    }

    public StageFixture(StageConfig config, Actor... actors) throws Exception {
        // The log manager writes to a new temporary directory for each fixture, so separate
        // fixtures never share log records.
        stage = Stage.of().withExceptionHandler((s, t) -> errors.add(t))
                .createLogManager(DirectoryPath.of(Files.createTempDirectory("stage")))
                .keepStaticExecutionContext()
                .withConfiguration(config)
                .withActor(driver)
                .withActors(actors)
                .headless()
                .startStage();
    }

    /** Runs the call on the driver actor and waits up to 5 s for its result. */
    public <T> T call(Supplier<Promise<T>> call) throws Exception {
        // The supplier runs inside a runnable posted to the driver, so the proxies it creates are
        // used from inside an actor. block waits at most 5 seconds for the promise.
        return PromiseUtil.block(driver::postRunnable, 5, TimeUnit.SECONDS, call::get);
    }

    @Override
    public void close() {
        stage.shutdownAndWait();
    }
}
