/*
 * Tests streaming calls over actor proxies in both directions. A downstream command returns a
 * remote publisher of the target's items, and an upstream command feeds a local publisher's items
 * to the target. Items is a scripted publisher that records each request and can fail before
 * subscribing or on request. Collector is a subscriber that requests two items at a time and can
 * cancel or throw at a chosen item. Streamer keeps the last publisher and collector it used in
 * volatile fields so the test thread can inspect them after a call, and one stage is shared by all
 * tests.
 */
package com.calnolio.actor_stage;

import static com.calnolio.actor_stage.EventTest.await;
import static com.calnolio.actor_stage.EventTest.failure;
import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.annotation.Downstream;
import com.calnolio.actor.annotation.Upstream;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.async.streams.Subscriber;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.base.misc.Uuid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StreamTest {

    @ActorApiId(vendorId = 900, classId = 122)
    interface StreamApi extends ActorApi {
        /** 1..n; 0 fails before subscribing, -1 throws, -2 fails on the first request. */
        @Downstream @Command(1) Publisher<Integer> numbers(int n);
        @Upstream @Command(2) Promise<Void> sink(String tag, Publisher<String> items);
    }

    static final class StreamProxy extends AbstractActorApiProxy implements StreamApi {
        StreamProxy(String address) { super(ActorAddress.of(address)); }
        public Publisher<Integer> numbers(int n) {
            // Routes to vendor 900, class 122, command 1 and writes n; each received item is read
            // back as an int.
            return context().createRemotePublisher("900,122/1", w -> w.writeInt(n), r -> r.readInt());
        }
        public Promise<Void> sink(String tag, Publisher<String> items) {
            // A fresh id ties this call to its stream of items. It is written ahead of the tag and
            // also passed to upstream.
            Uuid id = Uuid.ofRandom();
            return context().upstream("900,122/2", w -> w.writeBeamable(id).writeString(tag),
                    (v, w) -> w.writeString(v), items, id);
        }
    }

    /** Emits its items as requested, then completes; with a failure: fails at once (no items) or on request. */
    static final class Items<T> implements Publisher<T> {
        final List<T> items;
        final Failure failure;
        final List<Integer> requests = new CopyOnWriteArrayList<>();
        volatile boolean cancelled;
        Subscriber<T> sub;
        int next;

        Items(List<T> items, Failure failure) { this.items = items; this.failure = failure; }

        public void collect(Subscriber<T> s) {
            sub = s;
            // A null item list means fail before subscribing: the subscriber gets the failure and
            // never receives a publisher to request from.
            if (items == null) s.failure(failure); else s.handleSubscribe(this);
        }

        public void request(int n) {
            requests.add(n);
            // With a failure set, every request fails instead of delivering items.
            if (failure != null) { sub.failure(failure); return; }
            for (; n > 0 && next < items.size() && !cancelled; n--) sub.handleNext(items.get(next++));
            // After the last item, next is pushed past the list size, so complete fires only once
            // even if request is called again. Example: with 5 items and requests of 2, 2, 2, the
            // third request delivers item 5, next becomes 5 and then 6, and complete fires.
            if (next == items.size() && !cancelled) { next++; sub.complete(); }
        }

        public void cancel() { cancelled = true; }
    }

    /** Requests 2 at a time; at item stopAt it cancels, or throws if crash. */
    static final class Collector<T> implements Subscriber<T> {
        final List<T> items = new CopyOnWriteArrayList<>();
        final PendingPromise<List<T>> done = Promise.pending();
        final int stopAt;
        final boolean crash;
        Publisher<T> publisher;

        Collector(int stopAt, boolean crash) { this.stopAt = stopAt; this.crash = crash; }

        public void handleSubscribe(Publisher<T> p) { publisher = p; p.request(2); }

        public void handleNext(T v) {
            items.add(v);
            // A stopAt of 0 never matches, since size is at least 1 after the add, so such a
            // collector takes everything until complete.
            if (items.size() == stopAt) {
                done.ok(items);
                // done is completed before the throw, so the caller still gets the items seen so
                // far.
                if (crash) throw new IllegalStateException("crash");
                publisher.cancel();
            } else if (items.size() % 2 == 0) {
                publisher.request(2);
            }
        }

        public void failure(Failure f) { done.fail(f); }
        public void complete() { done.ok(items); }
    }

    static final class Streamer extends Actor {
        volatile Items<Integer> out;
        volatile Collector<String> in;
        volatile String tag;

        Streamer() { super(ActorAddress.of("streamer"), "streamer"); }

        Items<Integer> numbers(int n) {
            if (n == -1) throw new IllegalStateException("no numbers");
            // 0 gives a publisher that fails before subscribing, -2 one that fails on its first
            // request, and positive n the numbers 1..n. -1 has already thrown above before any
            // publisher exists.
            return out = n == 0 ? new Items<>(null, Failure.conflict("early"))
                    : n == -2 ? new Items<>(List.of(), Failure.conflict("late"))
                    : new Items<>(IntStream.rangeClosed(1, n).boxed().toList(), null);
        }

        protected Promise<?> loadOperations(ActorApiContext c) {
            return promiseOfAll(
                    c.injectDownstreamOperation("900,122/1", a -> numbers(a.readInt()), (v, w) -> w.writeInt(v)),
                    c.<String>injectUpstreamOperation("900,122/2", a -> {
                        tag = a.readString();
                        // Reads the tag first, then returns a function that subscribes a fresh
                        // non-stopping Collector to the incoming publisher. The call completes
                        // when that collector's done completes.
                        return p -> {
                            in = new Collector<>(0, false);
                            p.collect(in);
                            return in.done;
                        };
                    }, r -> r.readString()));
        }
    }

    static final Streamer streamer = new Streamer();
    static StageFixture fx;

    /**
     * One stage serves the whole class, and tests read streamer's fields, so each assertion relies
     * on the most recent call.
     */
    @BeforeAll static void start() throws Exception { fx = new StageFixture(streamer); }
    @AfterAll static void stop() { fx.close(); }

    static <T> Promise<List<T>> collect(Publisher<T> p, Collector<T> c) {
        p.collect(c);
        return c.done;
    }

    static <T> Promise<List<T>> collect(Publisher<T> p) { return collect(p, new Collector<>(0, false)); }

    @Test
    void downstreamDeliversItemsAsRequestedUntilCompleteOrCancel() throws Exception {
        StreamProxy s = new StreamProxy("streamer");
        assertEquals(List.of(1, 2, 3, 4, 5), fx.call(() -> collect(s.numbers(5))));
        // Five items at two per request take requests of 2, 2 and 2; the third request yields item
        // 5 and then completion.
        assertEquals(List.of(2, 2, 2), streamer.out.requests);

        assertEquals(List.of(1, 2), fx.call(() -> collect(s.numbers(5), new Collector<>(2, false))));
        Items<Integer> cancelled = streamer.out;
        // The cancel reaches the remote publisher asynchronously, so the test polls for it. Only
        // the first request of 2 was made, and next stopped at 2.
        await(() -> cancelled.cancelled);
        assertTrue(cancelled.cancelled);
        assertEquals(List.of(2), cancelled.requests);
        assertEquals(2, cancelled.next);

        assertEquals(List.of(1), fx.call(() -> {
            Publisher<Integer> p = s.numbers(7);
            // The publisher returned by the proxy refuses a request before handleSubscribe and
            // refuses a second subscriber.
            assertEquals("Not ready. Wait for Subscriber.handleSubscribe(...)",
                    assertThrows(IllegalStateException.class, () -> p.request(1)).getMessage());
            Promise<List<Integer>> done = collect(p, new Collector<>(1, false));
            assertEquals("A publisher only accepts exactly one subscriber!",
                    assertThrows(IllegalStateException.class, () -> p.collect(new Collector<>(0, false))).getMessage());
            return done;
        }));
    }

    @Test
    void upstreamHandsThePublisherToTheTarget() throws Exception {
        Items<String> abc = new Items<>(List.of("a", "b", "c"), null);
        assertNull(fx.call(() -> new StreamProxy("streamer").sink("t", abc)));
        assertEquals("t", streamer.tag);
        assertEquals(List.of("a", "b", "c"), streamer.in.items);
        // Three items take two requests of 2; the second delivers c and then completion.
        assertEquals(List.of(2, 2), abc.requests);
    }

    @Test
    void streamFailuresReachTheOtherSide() throws Exception {
        StreamProxy s = new StreamProxy("streamer"), none = new StreamProxy("nobody");
        assertEquals(Failure.conflict("early"), failure(fx, () -> collect(s.numbers(0))));
        assertEquals(Failure.conflict("late"), failure(fx, () -> collect(s.numbers(-2))));
        // A throw inside the target's handler arrives as ERROR, and an address with no actor
        // arrives as NOT_FOUND.
        assertEquals(Failure.BasicReason.ERROR, failure(fx, () -> collect(s.numbers(-1))).reason());
        assertEquals(Failure.BasicReason.NOT_FOUND, failure(fx, () -> collect(none.numbers(1))).reason());

        // The collector completes done with [1, 2] and then throws at item 2.
        assertEquals(List.of(1, 2), fx.call(() -> collect(s.numbers(9), new Collector<>(2, true))));
        Items<Integer> crashed = streamer.out;
        await(() -> crashed.cancelled);
        assertTrue(crashed.cancelled, "a subscriber that throws fails the channel, which cancels the publisher");

        // A failure of the local publisher in an upstream call reaches the caller's promise.
        assertEquals(Failure.conflict("late"), failure(fx, () -> s.sink("t", new Items<>(List.of(), Failure.conflict("late")))));
        assertEquals(Failure.BasicReason.NOT_FOUND,
                failure(fx, () -> none.sink("t", new Items<>(List.of("a"), null))).reason());
    }
}
