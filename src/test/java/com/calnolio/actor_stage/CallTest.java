/*
 * Tests calls into a running stage through a hand-written proxy and a test actor that registers
 * the two operations by id. Echo either returns its argument or fails in one of three ways, and
 * records its start and stop hooks so the tests can check that they ran, and can make them fail. A
 * single StageFixture is shared by all tests; helpers turn a thrown ActorRuntimeException into its
 * Failure, and bugRecord follows an error failure to the log record it names. The tests cover
 * successful and failing calls, starting and stopping actors at runtime, blocking on promises, and
 * the checks a proxy makes on the calling thread and the operation id.
 */
package com.calnolio.actor_stage;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.base.misc.Uuid;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CallTest {

    @ActorApiId(vendorId = 900, classId = 100)
    interface EchoApi extends ActorApi {
        @Command(1) Promise<String> echo(String s);
        /** 0: fails badRequest "nope", 1: throws "kaboom", 2: posts a runnable that throws "boom" */
        @Command(2) Promise<Void> fail(int how);
    }

    static final class EchoProxy extends AbstractActorApiProxy implements EchoApi {
        EchoProxy(String address) { super(ActorAddress.of(address)); }
        /**
         * echo goes through op, so a test can send the same call with any operation id string.
         */
        public Promise<String> echo(String s) { return op("900,100/1", s); }
        Promise<String> op(String id, String s) { return call(id, w -> w.writeString(s), r -> r.readString()); }
        /**
         * No result reader is given, since the call yields no value.
         */
        public Promise<Void> fail(int how) { return call("900,100/2", w -> w.writeInt(how), null); }
    }

    static final class Echo extends Actor implements EchoApi {
        /**
         * A copy-on-write list, because the hooks add entries on stage threads while the test
         * thread reads them.
         */
        final List<String> trail = new CopyOnWriteArrayList<>();
        /**
         * When set before the actor starts or stops, the matching hook returns this failure
         * instead of succeeding.
         */
        Failure startFailure, stopFailure;

        Echo(String address) { super(ActorAddress.of(address), address); }

        public Promise<String> echo(String s) { return promiseOk(s); }

        public Promise<Void> fail(int how) {
            if (how == 1) throw new IllegalStateException("kaboom");
            // With how 2 the call itself succeeds; the throw happens later, in a posted runnable
            // outside the call.
            if (how == 2) postRunnable(() -> { throw new IllegalStateException("boom"); });
            return how == 2 ? okVoid() : promiseFailed(Failure.badRequest("nope"));
        }

        protected Promise<?> loadOperations(ActorApiContext c) {
            // The ids match the strings EchoProxy sends, and each operation reads its arguments in
            // the order the proxy wrote them.
            return promiseOfAll(
                    c.injectOperation("900,100/1", a -> CallResult.of(echo(a.readString()), (v, w) -> w.writeString(v))),
                    c.injectOperation("900,100/2", a -> CallResult.of(fail(a.readInt()), null)));
        }

        protected Promise<Void> afterStart() { return hook("start", startFailure); }
        protected Promise<Void> beforeStop() { return hook("stop", stopFailure); }

        private Promise<Void> hook(String step, Failure f) {
            trail.add(step);
            return f == null ? okVoid() : promiseFailed(f);
        }
    }

    /**
     * One stage for the whole class, so every test shares the echo actor and the driver.
     */
    static StageFixture fx;

    @BeforeAll static void start() throws Exception { fx = new StageFixture(new Echo("echo")); }
    @AfterAll static void stop() { fx.close(); }

    /**
     * Runs x, expects an ActorRuntimeException and returns its failure for comparison with an
     * expected one.
     */
    static Failure failed(Executable x) { return assertThrows(ActorRuntimeException.class, x).failure(); }
    static <T> Failure callFailure(Supplier<Promise<T>> c) { return failed(() -> fx.call(c)); }
    static <T> Failure blockFailure(Promise<T> p) { return failed(() -> PromiseUtil.block(5, SECONDS, p)); }

    /** The log record an error failure names must exist in the stage's log. */
    static String bugRecord(Failure f) {
        assertEquals(Failure.BasicReason.ERROR, f.reason());
        // Takes the text after the last space of the message as the log record id, so a message
        // ending in a space and a uuid yields that uuid, which is then looked up in the stage log.
        Uuid u = Uuid.of(f.message().substring(f.message().lastIndexOf(' ') + 1));
        return fx.stage.logQueryExecutor().findByID(u).orElseThrow().message();
    }

    @Test
    void callGetsResultOrFailure() throws Exception {
        assertEquals("hi", fx.call(() -> new EchoProxy("echo").echo("hi")));
        // An unknown address fails as not found, with a message naming both the address and the
        // operation id.
        assertEquals(Failure.notFound("Destination not found; address: nobody; operationId: 900,100/1"),
                callFailure(() -> new EchoProxy("nobody").echo("x")));
        assertEquals(Failure.badRequest("nope"), callFailure(() -> new EchoProxy("echo").fail(0)));
        // A thrown exception becomes an ERROR failure whose log record holds the exception text.
        assertTrue(bugRecord(callFailure(() -> new EchoProxy("echo").fail(1))).contains("kaboom"));
        // A string of 1 << 20 characters checks that a large payload round-trips unchanged.
        String big = "x".repeat(1 << 20);
        assertEquals(big, fx.call(() -> new EchoProxy("echo").echo(big)));
    }

    @Test
    void startAndStopActorsOnRunningStage() throws Exception {
        Echo a = new Echo("a"), b = new Echo("b"), c = new Echo("c");
        b.stopFailure = Failure.conflict("stuck");
        c.startFailure = Failure.badRequest("no start");
        // Both actors start, so the returned collection has two entries.
        assertEquals(2, PromiseUtil.block(5, SECONDS, fx.stage.startActors(a, b)).size());
        assertEquals("b", fx.call(() -> new EchoProxy("b").echo("b")));
        // A second actor at an address already in use fails with CONFLICT.
        assertEquals(Failure.BasicReason.CONFLICT, blockFailure(fx.stage.startActor(new Echo("a"))).reason());
        // A failing afterStart fails startActor with that same failure and leaves the address
        // free, so the next start at c succeeds.
        assertEquals(Failure.badRequest("no start"), blockFailure(fx.stage.startActor(c)));
        PromiseUtil.block(5, SECONDS, fx.stage.startActor(new Echo("c")));
        assertEquals("c", fx.call(() -> new EchoProxy("c").echo("c")));

        PromiseUtil.block(5, SECONDS, fx.stage.stopActor(a));
        // Stopping ran beforeStop after afterStart, leaving exactly this order.
        assertEquals(List.of("start", "stop"), a.trail);
        assertEquals(Failure.BasicReason.NOT_FOUND, callFailure(() -> new EchoProxy("a").echo("x")).reason());
        assertEquals(Failure.BasicReason.NOT_FOUND, blockFailure(fx.stage.stopActor(a)).reason());
        // Even though beforeStop fails, b is gone afterwards, as the not-found call below shows.
        assertEquals(Failure.conflict("stuck"), blockFailure(fx.stage.stopActor(b)));
        assertEquals(Failure.BasicReason.NOT_FOUND, callFailure(() -> new EchoProxy("b").echo("x")).reason());
    }

    @Test
    void blockWaitsTimesOutAndRefusesEventLoop() throws Exception {
        assertEquals(1, PromiseUtil.block(Promise.of(1)));
        // A promise that never completes times out after 50 ms instead of returning.
        assertThrows(TimeoutException.class, () -> PromiseUtil.block(50, MILLISECONDS, Promise.pending()));
        assertEquals(Failure.notFound("n"), failed(() -> PromiseUtil.block(Promise.failed(Failure.notFound("n")))));
        // With a direct executor the supplier throws on the test thread; an ActorRuntimeException
        // keeps its failure, while any other exception becomes an ERROR failure.
        assertEquals(Failure.conflict("c"), failed(() -> PromiseUtil.block(Runnable::run, () -> {
            throw new ActorRuntimeException(Failure.conflict("c")); })));
        assertEquals(Failure.BasicReason.ERROR, failed(() -> PromiseUtil.block(Runnable::run, () -> {
            throw new IllegalStateException("static"); })).reason());
        // Throwing inside fx.call yields an ERROR failure whose log record holds the message.
        assertTrue(bugRecord(callFailure(() -> { throw new IllegalStateException("in actor"); })).contains("in actor"));

        CompletableFuture<Throwable> refused = new CompletableFuture<>();
        // Blocking on the driver's event loop thread must throw; if block returns, its value is
        // wrapped in an AssertionError so the type check below fails.
        fx.driver.postRunnable(() -> {
            try { refused.complete(new AssertionError(PromiseUtil.block(Promise.of(1)))); }
            catch (Throwable t) { refused.complete(t); }
        });
        Throwable t = refused.get(5, SECONDS);
        assertInstanceOf(IllegalStateException.class, t);
        assertTrue(t.getMessage().startsWith("Called from event loop thread: "), t.getMessage());
        // The refusal names the actor and its address.
        assertTrue(t.getMessage().contains("(actor: driver, address: driver)"), t.getMessage());
    }

    @Test
    void proxiesNeedAnActorAndValidOperationIds() throws Exception {
        // Outside any actor, calling a proxy throws at once rather than returning a failed
        // promise.
        var e = assertThrows(IllegalStateException.class, () -> new EchoProxy("echo").echo("x"));
        assertTrue(e.getMessage().startsWith("No actor running on the current thread"), e.getMessage());
        assertThrows(IllegalStateException.class, Actor::current);
        // Inside fx.call the current actor is the driver.
        assertSame(fx.driver, fx.call(() -> Promise.of(Actor.current())));

        CompletableFuture<Throwable> bad = new CompletableFuture<>();
        fx.driver.postRunnable(() -> {
            // bad completes with null if no exception is thrown, which would fail the message
            // check below.
            try { new EchoProxy("echo").op("900,100:1", "x"); bad.complete(null); }
            catch (Throwable t) { bad.complete(t); }
        });
        assertEquals("Invalid operation ID: 900,100:1", bad.get(5, SECONDS).getMessage());
    }
}
