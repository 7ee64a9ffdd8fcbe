/*
 * Tests ExecutionContext directly, without a stage. The scheduler lambda only queues runnables in
 * pending, and drain runs them on the test thread, so each test controls exactly when scheduled
 * work executes. The tests cover the order of enqueued and deferred entries, recursion and
 * wrong-context checks, avatar reset, stop, and attaching a context to a plain thread.
 */
package com.calnolio.actor_stage._internal;

import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.RunContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ExecutionContextTest {
    // Failures of runnables (also failed asserts inside tasks) land in log through the error handler.
    final List<Object> log = new ArrayList<>();
    final Queue<Runnable> pending = new ArrayDeque<>();
    final Actor actor = new Actor(ActorAddress.of("ec"), "ec") { };
    /**
     * The scheduler ignores the run context and only queues the runnable; the error handler
     * appends each failure to log.
     */
    final ExecutionContext ctx = new ExecutionContext(actor, "ec", (rc, r) -> pending.add(r), log::add);

    /**
     * Also runs anything queued while draining, in arrival order.
     */
    void drain() {
        while (!pending.isEmpty()) pending.remove().run();
    }

    @Test
    void explicitTaskDrainsItsQueueBeforeEachDeferredEntryAndSurvivesFailures() {
        RuntimeException boom = new RuntimeException("boom");
        ctx.run(() -> {
            log.add("body");
            ctx.enqueueDeferred(() -> { log.add("d1"); ctx.enqueue(() -> log.add("a"), null); }, null);
            ctx.enqueueDeferred(() -> log.add("d2"), null);
            ctx.enqueue(() -> { throw boom; }, null);
            ctx.enqueue(() -> log.add("b"), null);
        });
        // Enqueued entries run after the body, in order. The throwing one is reported to log and b
        // still runs. Each deferred entry runs only once the queue is empty, so a, enqueued by d1,
        // runs before d2.
        assertEquals(List.of("body", boom, "b", "d1", "a", "d2"), log);
    }

    @Test
    void recursionWrongContextAvatarResetAndStop() {
        ExecutionContext other = new ExecutionContext(null, "other", (rc, r) -> pending.add(r), log::add);
        ctx.run(() -> {
            assertSame(actor, ExecutionContext.currentActor());
            // While ctx is running, both run and enqueue on another context fail.
            assertTrue(assertThrows(IllegalStateException.class, () -> other.run(() -> log.add("nested")))
                    .getMessage().contains("Recursion"));
            assertThrows(IllegalStateException.class, () -> other.enqueue(() -> { }, null));
            // This avatar is reset by the time the scheduled check below runs, which logs true.
            ActorAccess.setCurrentAvatar(actor, Avatar.of("someone"));
        });
        // Outside a run, with no context attached, enqueue and stop fail.
        assertThrows(IllegalStateException.class, () -> ctx.enqueue(() -> { }, null));
        assertThrows(IllegalStateException.class, ctx::stop);
        assertFalse(ExecutionContext.isActorAttached());
        assertThrows(IllegalStateException.class, ExecutionContext::currentActor);

        // schedule only hands the work to the scheduler; nothing runs until drain.
        ctx.schedule(RunContext.NONE, () -> log.add(ActorAccess.getCurrentAvatar(actor) == ActorAccess.getActorAvatar(actor)));
        assertEquals(List.of(), log);
        drain();
        // stop inside a run still lets the entry already queued run, but later run and schedule
        // calls are dropped.
        ctx.run(() -> { ctx.enqueue(() -> log.add("queued"), null); ctx.stop(); });
        ctx.run(() -> log.add("dropped"));
        ctx.schedule(RunContext.NONE, () -> log.add("dropped"));
        drain();
        assertEquals(List.of(true, "queued"), log);
    }

    @Test
    void attachedContextCollectsEnqueuesInAnImplicitTask() throws Throwable {
        onFreshThread(() -> {
            // A fresh thread has no context to attach. Inside a run the attach succeeds once, and
            // a second attach throws ThreadAlreadyOccupiedException.
            assertThrows(IllegalStateException.class, ExecutionContext::attachContextToCurrentThread);
            ctx.run(() -> {
                assertDoesNotThrow(ExecutionContext::attachContextToCurrentThread);
                assertThrows(ThreadAlreadyOccupiedException.class, ExecutionContext::attachContextToCurrentThread);
            });
            // The context stays attached to this thread after run returns.
            assertSame(actor, ExecutionContext.currentActor());
            ctx.enqueue(() -> log.add("a"), null);
            ctx.enqueueDeferred(() -> log.add("d"), null);
            ctx.enqueue(() -> log.add("b"), null);
            // Entries enqueued while attached but outside a run wait in an implicit task. The next
            // run executes them first, with the deferred entry after the queued ones, and then c.
            assertEquals(List.of(), log);
            ctx.run(() -> log.add("c"));
            assertEquals(List.of("a", "b", "d", "c"), log);
            drain();
            ctx.enqueue(() -> log.add("e"), null);
            drain();
            assertEquals(List.of("a", "b", "d", "c", "e"), log);
            // Detaching inside a run takes effect: enqueue then fails, and a second detach throws.
            ctx.run(ExecutionContext::detachContextFromCurrentThread);
            assertThrows(IllegalStateException.class, () -> ctx.enqueue(() -> { }, null));
            ctx.run(() -> assertThrows(IllegalStateException.class, ExecutionContext::detachContextFromCurrentThread));
            assertEquals(5, log.size());
        });
    }

    static void onFreshThread(Executable body) throws Throwable {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                body.execute();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        // Waits at most 5 s. A failure in body, including a failed assert, is rethrown on the test
        // thread.
        thread.join(5000);
        if (failure[0] != null) throw failure[0];
    }
}
