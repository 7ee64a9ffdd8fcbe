/*
 * Runs two stages in one process, joined by a pair of in-memory Link connectors that serialise
 * every message before handing it over. Stage a hosts Src at "src" as the server side, and stage b
 * is the client side with alias "A", reaching Src through SRC_AT_A with RemoteProxy. The tests
 * drive a call, an event listener, an observe and a pull-based stream across the link, then
 * disconnect. They also check the failures for unknown destinations, double connects and connects
 * from the event loop, and require Link.ERRORS and each fixture's errors to stay empty.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.async.streams.Subscriber;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._call.RemoteListenerCall;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.actor_stage.remote.StageConnector;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.WInt;
import com.calnolio.base.scotty.Scotty;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static com.calnolio.base.scotty.TransporterSettings.Encoding.BINARY;
import static com.calnolio.base.scotty.TransporterSettings.Version.V9;
import static org.junit.jupiter.api.Assertions.*;

class RemoteStageTest {

    /**
     * Operation ids are "900,180/" plus the command number; event 5 is fired by Src.ping and has
     * no command of its own.
     */
    @ActorApiId(vendorId = 900, classId = 180)
    public interface RemoteApi extends ActorApi {
        @Command(1) Promise<String> echo(String s);
        @Command(2) ObservePromise<RInt> observers();
        @Command(3) Publisher<Integer> numbers(int n);
        @Command(4) Promise<Void> ping(int v);
    }

    static final class RemoteProxy extends AbstractActorApiProxy implements RemoteApi {
        RemoteProxy(ActorAddress a) { super(a); }
        public Promise<String> echo(String s) { return call("900,180/1", w -> w.writeString(s), r -> r.readString()); }
        public ObservePromise<RInt> observers() {
            return context().observeInt(new ObserveCallParameters(context().getTargetAddress(), "900,180/2", w -> { }));
        }
        public Publisher<Integer> numbers(int n) { return context().createRemotePublisher("900,180/3", w -> w.writeInt(n), r -> r.readInt()); }
        public Promise<Void> ping(int v) { return call("900,180/4", w -> w.writeInt(v), null); }
        /**
         * Registers c for event 5 of the target; offPing removes the same instance, so the caller
         * must keep the reference.
         */
        Promise<Void> onPing(Consumer<Integer> c) { return context().onEvent("900,180/5", c, r -> r.readInt()); }
        Promise<Void> offPing(Consumer<Integer> c) { return context().offEvent("900,180/5", c); }
    }

    /**
     * loadOperations serves each operation by calling the class's own RemoteApi methods.
     */
    static final class Src extends Actor implements RemoteApi {
        /**
         * Starts at 10, and each served observe adds 1 shortly afterwards.
         */
        final WInt observers = WInt.of(10);
        Src() { super(ActorAddress.of("src"), "src"); }
        public Promise<String> echo(String s) { return promiseOk(s); }
        /** Counts each observe shortly after serving it, so a change follows right on the channel's start. */
        public ObservePromise<RInt> observers() {
            runAfter(20, () -> observers.set(observers.get() + 1));
            return ObservePromise.of(observers);
        }
        /**
         * Emits 1 to n on demand: request(k) sends up to k further numbers, and the request that
         * reaches n completes once, pushing next past n so later requests send nothing. For n = 3
         * with one number requested at a time, the third request sends 3 and then completes; for n
         * = 0, the first request completes at once.
         */
        public Publisher<Integer> numbers(int n) {
            return new Publisher<>() {
                int next; Subscriber<Integer> sub;
                public void collect(Subscriber<Integer> s) { (sub = s).handleSubscribe(this); }
                public void request(int k) {
                    while (k-- > 0 && next < n) sub.handleNext(++next);
                    if (next == n) { next++; sub.complete(); }
                }
                // Pushing next past n stops both further numbers and completion.
                public void cancel() { next = n + 1; }
            };
        }
        public Promise<Void> ping(int v) {
            // Fires event 5 carrying v, which reaches b's onPing listener across the link, then
            // answers ok.
            fireEvent("900,180/5", v, (x, w) -> w.writeInt(x));
            return okVoid();
        }
        @Override
        protected Promise<?> loadOperations(ActorApiContext c) {
            return promiseOfAll(
                    c.injectOperation("900,180/1", a -> CallResult.of(echo(a.readString()), (v, w) -> w.writeString(v))),
                    c.injectObserveIntOperation("900,180/2", a -> observers()),
                    c.injectDownstreamOperation("900,180/3", a -> numbers(a.readInt()), (v, w) -> w.writeInt(v)),
                    c.injectOperation("900,180/4", a -> CallResult.of(ping(a.readInt()), null)));
        }
    }

    /** In-memory connector: each message is beamed to bytes, materialised and handed to the peer on its own thread. */
    static final class Link implements StageConnector, AutoCloseable {
        /**
         * Static, so both tests share it; any exception from a listener on a delivery thread is
         * collected here, and the tests assert that it stays empty.
         */
        static final List<Throwable> ERRORS = Collections.synchronizedList(new ArrayList<>());
        /**
         * One thread per link, so messages to that side are handled in send order.
         */
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        /**
         * Set by connect before either stage is connected; post needs it.
         */
        Link peer;
        /**
         * Set by the stage through setRemoteListener and read on the peer's delivery thread, hence
         * volatile.
         */
        volatile Consumer<Message> listener;
        /**
         * Keeps the original messages, so listenerCalls can count what this side sent.
         */
        final List<Message> sent = new CopyOnWriteArrayList<>();

        public void post(Message m) throws IOException {
            sent.add(m);
            // Beaming to bytes and back sends every message through real serialisation; the peer
            // sees the copy, not m.
            Message copy = Scotty.materialize(Scotty.beam(V9, BINARY, m), Message.class);
            // Delivery runs on the peer's thread, so post returns before the peer handles the
            // message.
            peer.thread.execute(() -> {
                try { peer.listener.accept(copy); } catch (Throwable t) { ERRORS.add(t); }
            });
        }
        public void setRemoteListener(Consumer<Message> c) { listener = c; }
        /**
         * shutdownNow drops any deliveries still queued.
         */
        public void close() { thread.shutdownNow(); }
    }

    /**
     * Actor "src" reached through the remote stage registered under alias "A".
     */
    static final ActorAddress SRC_AT_A = ActorAddress.of("src").withRemoteStageAlias("A");

    /**
     * The peers are linked first, so any message posted while the stages connect can be delivered.
     */
    static void connect(StageFixture a, Link ca, StageFixture b, Link cb) {
        ca.peer = cb;
        cb.peer = ca;
        a.stage.connectServerSideRemoteStage(ca);
        b.stage.connectClientSideRemoteStage(cb, "A");
    }

    /**
     * Pulls one number at a time: each received value requests the next, and completion resolves
     * done with all values in order, while a failure fails done instead.
     */
    static Promise<List<Integer>> collect(Actor a, Publisher<Integer> p) {
        PendingPromise<List<Integer>> done = a.promisePending();
        List<Integer> got = new ArrayList<>();
        p.collect(new Subscriber<>() {
            Publisher<Integer> pub;
            public void handleSubscribe(Publisher<Integer> x) { (pub = x).request(1); }
            public void handleNext(Integer v) { got.add(v); pub.request(1); }
            public void failure(Failure f) { done.fail(f); }
            public void complete() { done.ok(got); }
        });
        return done;
    }

    /**
     * Polls up to 500 times with 10 ms pauses, about five seconds, then asserts so that a timeout
     * fails.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    /**
     * Counts the listener add or remove messages this link has sent.
     */
    static long listenerCalls(Link link, boolean add) {
        return link.sent.stream().filter(m -> m instanceof RemoteListenerCall r && r.isAdd() == add).count();
    }

    /**
     * Expects echo to throw and returns the failure carried by the ActorRuntimeException.
     */
    static Failure failure(StageFixture fx, ActorAddress to) {
        return assertThrows(ActorRuntimeException.class, () -> fx.call(() -> new RemoteProxy(to).echo("x"))).failure();
    }

    @Test
    void callEventObserveAndStreamAcrossStagesUntilDisconnect() throws Exception {
        try (Link ca = new Link(); Link cb = new Link();
             StageFixture a = new StageFixture(new Src()); StageFixture b = new StageFixture()) {
            connect(a, ca, b, cb);
            // A plain call proves the link works both ways.
            assertEquals("hi", b.call(() -> new RemoteProxy(SRC_AT_A).echo("hi")));

            List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
            List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
            Consumer<Integer> listener = heard::add;
            b.call(() -> new RemoteProxy(SRC_AT_A).onPing(listener));
            b.call(() -> new RemoteProxy(SRC_AT_A).ping(4));
            // The observe returns an already fulfilled copy, at least 10 depending on how many
            // increments have run.
            RInt observers = b.call(() -> new RemoteProxy(SRC_AT_A).observers());
            assertTrue(observers.get() >= 10);
            // Listening opens the channel, which serves observers() again; from 10 with one
            // increment per serve, 12 marks the second serve's change arriving through the
            // channel.
            b.call(() -> { observers.onChanged(e -> seen.add(observers.get())); return b.driver.okVoid(); });
            // the driver is busy while the channel opens and the first change follows
            b.call(() -> { LockSupport.parkNanos(300_000_000L); return b.driver.okVoid(); });
            await(() -> heard.contains(4) && seen.contains(12));
            b.call(() -> new RemoteProxy(SRC_AT_A).offPing(listener));
            // This ping must not reach the removed listener; the echo that follows gives any stray
            // event time to arrive before heard is checked.
            b.call(() -> new RemoteProxy(SRC_AT_A).ping(5));
            assertEquals("after", b.call(() -> new RemoteProxy(SRC_AT_A).echo("after")));
            assertEquals(List.of(4), heard);

            // A stream of three arrives across the link as 1, 2, 3 and then completes.
            assertEquals(List.of(1, 2, 3), b.call(() -> collect(b.driver, new RemoteProxy(SRC_AT_A).numbers(3))));

            // The same connector cannot be connected twice, and a second client side cannot reuse
            // alias "A".
            assertTrue(assertThrows(IllegalArgumentException.class, () -> a.stage.connectServerSideRemoteStage(ca))
                    .getMessage().contains("using the stage connector"));
            assertTrue(assertThrows(IllegalArgumentException.class, () -> b.stage.connectClientSideRemoteStage(new Link(), "A"))
                    .getMessage().contains("with alias 'A'"));

            // After the disconnect, calls to alias A fail as not found, a second disconnect of the
            // same connector throws, and the alias can be connected again through a new link.
            b.stage.disconnectRemoteStage(cb);
            Failure f = failure(b, SRC_AT_A);
            assertEquals(Failure.BasicReason.NOT_FOUND, f.reason());
            assertTrue(f.message().startsWith("Remote stage alias of destination not found"), f.message());
            assertThrows(IllegalStateException.class, () -> b.stage.disconnectRemoteStage(cb));
            b.stage.connectClientSideRemoteStage(new Link(), "A");
            assertEquals(List.of(), Link.ERRORS);
            assertEquals(List.of(), a.errors);
            assertEquals(List.of(), b.errors);
        }
    }

    @Test
    void remoteErrorPaths() throws Exception {
        try (Link ca = new Link(); Link cb = new Link(); Link c = new Link();
             StageFixture a = new StageFixture(new Src()); StageFixture b = new StageFixture()) {
            connect(a, ca, b, cb);
            // An unknown actor on the remote stage gives the remote not-found failure, not the
            // alias one.
            Failure f = failure(b, ActorAddress.of("nobody").withRemoteStageAlias("A"));
            assertEquals(Failure.BasicReason.NOT_FOUND, f.reason());
            assertTrue(f.message().startsWith("Destination not found"), f.message());

            // an observe that the other stage fails drops its event listener there as well
            RemoteProxy nobody = new RemoteProxy(ActorAddress.of("nobody").withRemoteStageAlias("A"));
            // The observe of a missing actor sends an add of an event listener over cb and, once
            // stage a fails it, a remove.
            b.call(() -> ObserveTest.listened(nobody.observers()));
            await(() -> listenerCalls(cb, true) == 1 && listenerCalls(cb, false) == 1);

            // Hands b, on the test thread, a response it never asked for; the echo that follows
            // checks that the link still works.
            cb.listener.accept(new ResponseOK(ActorAddress.of("src"), 0, ActorAddress.of("driver"), 999, IByteList.of(), null));
            assertEquals("ok", b.call(() -> new RemoteProxy(SRC_AT_A).echo("ok")));

            // Connecting from inside a driver call is rejected with IllegalStateException.
            String m = b.call(() -> {
                try {
                    b.stage.connectServerSideRemoteStage(c);
                    return b.driver.promiseOk("connected");
                } catch (IllegalStateException e) {
                    return b.driver.promiseOk(e.getMessage());
                }
            });
            assertTrue(m.startsWith("Cannot be called from event loop thread"), m);
            // The same connect from the test thread is accepted.
            b.stage.connectServerSideRemoteStage(c);
            assertEquals(List.of(), Link.ERRORS);
        }
    }
}
