/*
 * Checks timers and the execution watchdog. The first test schedules one-shot, aborted and
 * periodic tasks from the driver, then confirms they run on that actor and stop once aborted. The
 * second drives TimerIdImpl directly on a Vert.x instance. The third makes one actor's handler
 * sleep past the execution threshold, then checks that the stage removes that actor and logs a
 * red-flag defect while the other actor keeps answering.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.timer.TimerId;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor_stage._internal.TimerIdImpl;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.log.LogType;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;
import io.vertx.core.Vertx;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.calnolio.actor_stage.ControllerTest.await;
import static com.calnolio.actor_stage.ControllerTest.fail;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

class TimerTest {

    @ActorApiId(vendorId = 900, classId = 141)
    public interface NapApi extends ActorApi {
        @Command(1) Promise<Integer> nap(int millis);
    }

    static final class Napper extends Actor implements NapApi {
        Napper(String name) { super(ActorAddress.of(name), name); }
        /**
         * Blocks the actor's thread for the given time, which the watchdog test uses to exceed the
         * threshold. An interrupt ends the sleep early and restores the interrupt flag.
         */
        public Promise<Integer> nap(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return promiseOk(millis);
        }
        @Override
        protected Promise<?> loadOperations(ActorApiContext c) {
            // Same route as the proxy: vendor 900, class 141, command 1, with an int in and an int
            // out.
            return c.injectOperation("900,141/1", a -> CallResult.of(nap(a.readInt()), (v, w) -> w.writeInt(v)));
        }
    }

    static final class NapProxy extends AbstractActorApiProxy implements NapApi {
        NapProxy(String name) { super(ActorAddress.of(name)); }
        public Promise<Integer> nap(int millis) { return call("900,141/1", w -> w.writeInt(millis), r -> r.readInt()); }
    }

    @Test
    void periodicAndOneShotTasksRunOnTheActorUntilAborted() throws Exception {
        try (StageFixture fx = new StageFixture()) {
            Actor d = fx.driver;
            AtomicInteger ticks = new AtomicInteger(), once = new AtomicInteger(), aborted = new AtomicInteger();
            TimerId id = fx.call(() -> {
                // Scheduling happens inside fx.call, so the tasks belong to the driver.
                d.runAfter(30, once::incrementAndGet);
                // Aborted well before its 60 ms elapse, so aborted must stay 0.
                d.abortScheduledTask(d.runAfter(60, aborted::incrementAndGet));
                return d.promiseOk(d.schedulePeriodicTask(20, () -> {
                    // Counts only ticks that run with the driver as the current actor.
                    if (Actor.current() == d) ticks.incrementAndGet();
                }));
            });
            // Three ticks at 20 ms take at least 60 ms, by which time the 30 ms one-shot must have
            // fired as well.
            await(() -> ticks.get() >= 3 && once.get() == 1);
            fx.call(() -> {
                d.abortScheduledTask(id);
                // Aborting the same id a second time must not raise anything; errors stays empty
                // at the end.
                d.abortScheduledTask(id);
                return d.okVoid();
            });
            // Reading ticks on the driver orders the read after the abort. 150 ms later, about
            // seven periods, the count must not have moved.
            int n = fx.call(() -> d.promiseOk(ticks.get()));
            Thread.sleep(150);
            assertEquals(n, ticks.get());
            assertEquals(1, once.get());
            assertEquals(0, aborted.get());
            assertEquals(List.of(), fx.errors);
        }
    }

    @Test
    void timerIdCancelsAfterAnEarlyCloseAndRefusesASecondInitialize() throws Exception {
        Vertx v = Vertx.vertx();
        try {
            AtomicBoolean fired = new AtomicBoolean();
            TimerIdImpl t = new TimerIdImpl();
            // Closed before it is initialized; fired staying false shows that the later initialize
            // cancels the timer it is given.
            t.close(v);
            t.initialize(v, v.setTimer(30, h -> fired.set(true)));
            assertEquals("The TimerId is already initialized",
                    assertThrows(IllegalStateException.class, () -> t.initialize(v, 1)).getMessage());
            // A TimerIdImpl built with a timer id also cancels that timer on close. 100 ms is well
            // past both 30 ms timers.
            new TimerIdImpl(v.setTimer(30, h -> fired.set(true))).close(v);
            Thread.sleep(100);
            assertFalse(fired.get());
        } finally {
            v.close();
        }
    }

    @Test
    void watchdogStopsAnActorWhoseHandlerRunsPastTheThreshold() throws Exception {
        // The check runs every 50 ms and the threshold is 400 ms, so a nap of 100 ms passes and
        // one of 1500 ms does not.
        StageConfig cfg = StageConfig.custom().actorPoolSize(2).checkInterval(50, MILLISECONDS)
                .actorExecutionThreshold(400, MILLISECONDS).build();
        try (StageFixture fx = new StageFixture(cfg, new Napper("slow"), new Napper("other"))) {
            RSet<ActorAddress> run = fx.call(new ControllerTest.Ctrl()::running);
            fx.call(() -> {
                run.onSetChanged(e -> { });
                return fx.driver.okVoid();
            });
            assertEquals(100, fx.call(() -> new NapProxy("slow").nap(100)));
            fx.call(() -> {
                // This nap is not awaited; the test instead polls run until slow disappears from
                // it.
                new NapProxy("slow").nap(1500);
                return fx.driver.okVoid();
            });
            await(() -> !run.contains(ActorAddress.of("slow")));
            // Once removed, slow is no longer found, while other still answers.
            assertEquals(Failure.BasicReason.NOT_FOUND, fail(fx.driver, () -> new NapProxy("slow").nap(0)).reason());
            assertEquals(5, fx.call(() -> new NapProxy("other").nap(5)));
            // Exactly one red-flag defect record carries that text, and it names slow.
            List<LogRecord> red = fx.stage.logQueryExecutor().query(Query.all().logType(LogType.DEFECT)
                    .minSeverity(LogRecord.Severity.RED_FLAG).messageContains("ran a handler longer than"));
            assertEquals(1, red.size());
            assertTrue(red.get(0).message().contains("slow"), red.get(0).message());
        }
    }
}
