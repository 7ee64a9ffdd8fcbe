/*
 * Checks log lookup two ways: directly through the stage's log query executor, and through a
 * hand-written proxy to the log query actor at Stage.LOGQUERY_ADDRESS. The second test checks that
 * with updateStaticExecutionContext, callbacks without an actor run on StaticExecutionContext
 * threads. It also checks that exceptions thrown from statically scheduled tasks reach the stage's
 * exception handler and the log as red-flag defects. With shutdownOnUncaughtThrowable instead,
 * such an exception disposes the stage, while static scheduling keeps running tasks. The static
 * logger and exception handler are saved first and restored at the end because they are
 * process-wide.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.systemactors.log.LogQueryApi;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.misc.Uuid;
import com.calnolio.file.DirectoryPath;
import com.calnolio.log.ActorLog;
import com.calnolio.log.LogType;
import com.calnolio.log.SourceSystemID;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static com.calnolio.actor_stage.ControllerTest.await;
import static com.calnolio.actor_stage.ControllerTest.fail;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class LogQueryTest {

    static final class LogProxy extends AbstractActorApiProxy implements LogQueryApi {
        LogProxy() { super(ActorAddress.of(Stage.LOGQUERY_ADDRESS)); }
        /**
         * Shared path for the list commands: sends "779,4893/op" with the given arguments and
         * reads the reply as an IList of LogRecord beamables, cast to the RList the API returns.
         */
        Promise<RList<LogRecord>> list(int op, IoConsumer<ArgsWriter> args) {
            return call("779,4893/" + op, args, r -> (RList<LogRecord>) r.readBeamable(IList.class, x -> x.readBeamable(LogRecord.class)));
        }
        public Promise<RList<LogRecord>> findBySourceSystemID(SourceSystemID s) { return list(1, w -> w.writeBeamable(s)); }
        public Promise<RList<LogRecord>> findAll() { return list(2, w -> { }); }
        /**
         * Command 3 returns a single record rather than a list, so it has its own reader; an
         * unknown id makes it fail with NOT_FOUND.
         */
        public Promise<LogRecord> findByLogRecordID(Uuid id) {
            return call("779,4893/3", w -> w.writeBeamable(id), r -> r.readBeamable(LogRecord.class));
        }
        public Promise<RList<LogRecord>> findByQuery(Query q) { return list(4, w -> w.writeBeamable(q)); }
    }

    @Test
    void recordsAreFoundThroughTheExecutorAndTheLogQueryActor() throws Exception {
        try (StageFixture fx = new StageFixture()) {
            // The logging call returns the new record's Uuid, the key for every lookup below.
            Uuid id = fx.stage.stageLog().applicationLogger().green("hello-log-query");
            // The record must be found through the executor right after logging, with no waiting.
            LogRecord rec = fx.stage.logQueryExecutor().findByID(id).orElseThrow();
            assertEquals("hello-log-query", rec.message());
            LogProxy p = new LogProxy();
            LogRecord got = fx.call(() -> p.findByLogRecordID(id));
            assertEquals(List.of(id, "hello-log-query"), List.of(got.id(), got.message()));
            // contains relies on records equal to got coming back through every query path.
            assertTrue(fx.call(() -> p.findBySourceSystemID(rec.sourceSystemID())).contains(got));
            assertTrue(fx.call(p::findAll).contains(got));
            // Exactly one match is expected for this message text.
            RList<LogRecord> q = fx.call(() -> p.findByQuery(Query.all().messageContains("hello-log-query")));
            assertEquals(1, q.size());
            assertTrue(q.contains(got));
            Uuid unknown = Uuid.ofRandom();
            // ControllerTest.fail runs the call from fx.driver and returns the Failure it ends
            // with.
            Failure f = fail(fx.driver, () -> p.findByLogRecordID(unknown));
            assertEquals(Failure.BasicReason.NOT_FOUND, f.reason());
            assertEquals("No LogRecord with the id: " + unknown, f.message());
            // For an unknown id the executor gives an empty result instead of failing.
            assertTrue(fx.stage.logQueryExecutor().findByID(unknown).isEmpty());
        }
    }

    @Test
    void staticContextRunsActorlessCallbacksAndReportsToTheStage() throws Exception {
        // Saved together with the handler, because updateStaticExecutionContext replaces these
        // process-wide values; both are put back in the outer finally.
        ActorLog oldLog = StaticExecutionContext.getLogger();
        Consumer<Throwable> oldHandler = StaticExecutionContext.getExceptionHandler();
        try {
            List<Object> handled = new CopyOnWriteArrayList<>();
            // The handler stores each (stage, throwable) pair so the test can check both the
            // reporting stage and the exact exception.
            Stage st = Stage.of().withExceptionHandler((s, t) -> handled.add(Arrays.asList(s, t)))
                    .createLogManager(DirectoryPath.of(Files.createTempDirectory("stage")))
                    .updateStaticExecutionContext().headless().startStage();
            try {
                assertSame(st.stageLog(), StaticExecutionContext.getLogger());
                // Promise.of(1) is already complete and no actor is involved, so the mapping
                // function must run on a StaticExecutionContext thread, whose name is checked.
                String thread = PromiseUtil.block(5, SECONDS, Promise.of(1).thenMap(v -> Thread.currentThread().getName()));
                assertTrue(thread.startsWith("StaticExecutionContext-"), thread);
                RuntimeException boom = new RuntimeException("static-boom");
                // The task runs outside any actor; its exception must reach the handler as the
                // pair [st, boom].
                StageAccess.stageAccess().staticSchedule(() -> { throw boom; });
                await(() -> !handled.isEmpty());
                assertEquals(List.of(List.of(st, boom)), handled);
                // The same exception must also be logged exactly once as a DEFECT of at least
                // RED_FLAG severity.
                assertEquals(1, st.logQueryExecutor().query(Query.all().logType(LogType.DEFECT)
                        .minSeverity(LogRecord.Severity.RED_FLAG).messageContains("static-boom")).size());
            } finally {
                st.shutdownAndWait();
            }
            List<StageState> states = new CopyOnWriteArrayList<>();
            // This stage has no exception handler but shuts down on an uncaught throwable, and
            // records every state it passes through.
            Stage down = Stage.of().shutdownOnUncaughtThrowable()
                    .createLogManager(DirectoryPath.of(Files.createTempDirectory("stage")))
                    .updateStaticExecutionContext().headless().onStateChange(states::add).startStage();
            StageAccess.stageAccess().staticSchedule(() -> { throw new RuntimeException("static-down"); });
            // The exception thrown by the static task must drive the stage to DISPOSED.
            await(() -> states.contains(StageState.DISPOSED));
            CountDownLatch ran = new CountDownLatch(1);
            // After disposal a statically scheduled task must still run within one second.
            StageAccess.stageAccess().staticSchedule(ran::countDown);
            assertTrue(ran.await(1, SECONDS));
            // The disposed stage's executor still answers queries, and the defect is logged
            // exactly once.
            assertEquals(1, down.logQueryExecutor().query(Query.all().logType(LogType.DEFECT)
                    .minSeverity(LogRecord.Severity.RED_FLAG).messageContains("static-down")).size());
        } finally {
            StaticExecutionContext.setLogger(oldLog);
            StaticExecutionContext.setExceptionHandler(oldHandler);
        }
    }
}
