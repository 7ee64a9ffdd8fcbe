/*
 * Exercises the stage lifecycle: the order of reported states during start and shutdown, and how
 * an actor's start or stop failure surfaces as an IllegalStateException from startStage or
 * shutdownAndWait. It also checks that uncaught throwables and throwing state listeners reach the
 * exception handler, and that config builders reject values below one. The shared lists states and
 * handled are filled from stage threads, hence copy-on-write lists. build wires both lists into a
 * stage with single-thread pools and one-second intervals and thresholds.
 */
package com.calnolio.actor_stage;

import static com.calnolio.actor_stage.StageState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage.CallTest.Echo;
import com.calnolio.actor_stage.CallTest.EchoProxy;
import com.calnolio.base.misc.Uuid;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLog;
import com.calnolio.log.ActorLogConfig;
import com.calnolio.log.LogManager;
import com.calnolio.log.LogManagerFactory;
import com.calnolio.log.LogQueryExecutor;
import com.calnolio.log.SourceSystemID;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StageTest {

    /**
     * Receives every state change through onStateChange, in the order the stage reports them.
     */
    final List<StageState> states = new CopyOnWriteArrayList<>();
    /**
     * Each entry pairs the stage handed to the handler with the throwable's message, so tests can
     * check both.
     */
    final List<Object> handled = new CopyOnWriteArrayList<>();
    final StageFixture.Driver driver = new StageFixture.Driver();

    static DirectoryPath tempDir() throws Exception {
        return DirectoryPath.of(Files.createTempDirectory("stage"));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms up to 250 times, about 5 seconds, then asserts, so a timeout fails
        // instead of passing silently.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    Stage build(DirectoryPath dir, Echo echo) {
        // All pool sizes are 1 and all intervals and thresholds 1 second, the smallest whole
        // values the config accepts. The echo actor is registered ahead of the driver.
        return Stage.of().withExceptionHandler((s, t) -> handled.add(List.of(s, t.getMessage())))
                .createLogManager(dir).keepStaticExecutionContext().withConfiguration(StageConfig.custom()
                        .actorPoolSize(1).workerPoolSize(1).internalBlockingPoolSize(1).checkInterval(1, SECONDS)
                        .warningThreshold(1, SECONDS).actorExecutionThreshold(1, SECONDS).workerExecutionThreshold(1, SECONDS).build())
                .withActors(echo, driver).headless().onStateChange(states::add).startStage();
    }

    <T> T call(PromiseUtil.AsyncCallable<T> c) throws Exception {
        return PromiseUtil.block(driver::postRunnable, 5, SECONDS, c);
    }

    @Test
    void ownLogManagerStateListenersAndShutdown() throws Exception {
        LogManager created = LogManagerFactory.create(tempDir(), new ActorLogConfig());
        boolean[] closed = {false};
        // Delegates logging and queries to the created manager but only records close, so the test
        // can see whether the stage closes a log manager it was handed.
        LogManager lm = new LogManager() {
            public ActorLog createActorLog(SourceSystemID s) { return created.createActorLog(s); }
            public LogQueryExecutor queryExecutor() { return created.queryExecutor(); }
            public void close() { closed[0] = true; }
        };
        Echo echo = new Echo("e"), stuck = new Echo("stuck");
        stuck.stopFailure = Failure.conflict("stuck");
        Stage st = Stage.of().shutdownOnUncaughtThrowable().withLogManager(lm).keepStaticExecutionContext()
                .withActors(stuck, echo).headless().onStateChange(states::add).startStage();
        List<StageState> removed = new CopyOnWriteArrayList<>();
        Consumer<StageState> listener = removed::add;
        // Adding and removing the same listener leaves it unregistered, so removed stays empty
        // through the whole shutdown.
        st.onStateChanged(listener).offStateChanged(listener);
        assertEquals(List.of(STARTING, RUNNING), states);
        assertEquals(RUNNING, st.getCurrentStageState());
        Uuid u = st.stageLog().applicationLogger().green("on lm");

        // The stuck actor fails its stop with a conflict, so shutdownAndWait throws, yet the stage
        // still goes all the way to DISPOSED.
        var e = assertThrows(IllegalStateException.class, st::shutdownAndWait);
        assertEquals("Could not shut down stage due to failure: stuck", e.getMessage());
        assertEquals(List.of(STARTING, RUNNING, PREPARE_STOP, STOPPING, DISPOSED), states);
        assertEquals(DISPOSED, st.getCurrentStageState());
        assertEquals(List.of(), removed);
        assertEquals(List.of("start", "stop"), echo.trail);
        // The stage left the supplied log manager open. The record logged earlier can still be
        // queried, and the test closes the manager itself at the end.
        assertFalse(closed[0]);
        assertEquals("on lm", lm.queryExecutor().findByID(u).orElseThrow().message());
        // Once disposed, the stage fails any further actor start with reason SHUTDOWN.
        assertEquals(Failure.BasicReason.SHUTDOWN, CallTest.blockFailure(st.startActor(new Echo("late"))).reason());
        created.close();
    }

    @Test
    void failedAfterStartFailsStartStageAndDisposesIt() throws Exception {
        Echo bad = new Echo("bad");
        bad.startFailure = Failure.badRequest("nope");
        // A start failure makes startStage throw, and the states go from STARTING straight to
        // PREPARE_STOP without ever reaching RUNNING.
        var e = assertThrows(IllegalStateException.class, () -> build(tempDir(), bad));
        assertEquals("Could not start up stage due to failure: nope", e.getMessage());
        assertEquals(List.of(STARTING, PREPARE_STOP, STOPPING, DISPOSED), states);
    }

    @Test
    void uncaughtThrowReachesHandlerWithStageAndActorGoesOn() throws Exception {
        DirectoryPath dir = tempDir();
        Stage st = build(dir, new Echo("e"));
        // fail(2) makes the echo actor throw "boom" uncaught. The handler receives it together
        // with the stage, and the actor still answers echo afterwards.
        call(() -> new EchoProxy("e").fail(2));
        await(() -> !handled.isEmpty());
        assertEquals(List.of(List.of(st, "boom")), handled);
        assertEquals("x", call(() -> new EchoProxy("e").echo("x")));
        st.onStateChanged(state -> { throw new IllegalStateException("listener"); });
        st.shutdownAndWait();
        // Four entries in all: the earlier boom plus one listener failure for each of the three
        // shutdown states PREPARE_STOP, STOPPING and DISPOSED.
        await(() -> handled.size() == 4);
        assertTrue(handled.contains(List.of(st, "listener")));
        // Reopening the same directory after shutdown shows that boom was written to the
        // persistent log.
        LogManager reopened = LogManagerFactory.create(dir, new ActorLogConfig());
        assertTrue(reopened.queryExecutor().findAll().stream().anyMatch(r -> r.message().contains("boom")));
        reopened.close();
    }

    @Test
    void shutdownOnUncaughtThrowableStopsTheStage() throws Exception {
        Stage st = Stage.of().shutdownOnUncaughtThrowable().createLogManager(tempDir()).keepStaticExecutionContext()
                .withActors(driver).headless().startStage();
        // With shutdownOnUncaughtThrowable, a single uncaught throw on the driver takes the stage
        // to DISPOSED. The later shutdownAndWait on the disposed stage must not throw.
        driver.postRunnable(() -> { throw new IllegalStateException("boom"); });
        await(() -> st.getCurrentStageState() == DISPOSED);
        st.shutdownAndWait();
    }

    @Test
    void configRefusesValuesBelowOne() {
        StageConfig.Builder b = StageConfig.custom();
        for (Executable x : List.<Executable>of(() -> b.actorPoolSize(0), () -> b.workerPoolSize(-1),
                () -> b.internalBlockingPoolSize(0), () -> b.checkInterval(0, SECONDS), () -> b.warningThreshold(0, SECONDS),
                () -> b.actorExecutionThreshold(0, SECONDS), () -> b.workerExecutionThreshold(-5, SECONDS)))
            assertThrows(IllegalArgumentException.class, x);
        assertEquals("Provided size must be at least 1!",
                assertThrows(IllegalArgumentException.class, () -> b.actorPoolSize(-1)).getMessage());
        // Each refused call left the builder unchanged, so build still yields the preset actor
        // pool size.
        assertEquals(StageConfig.preset().actorPoolSize(), b.build().actorPoolSize());
    }
}
