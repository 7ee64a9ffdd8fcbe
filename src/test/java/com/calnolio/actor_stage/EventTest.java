/*
 * Exercises actor events through a hand-written proxy and actor: Talker fires a "said" event
 * carrying the string of each say command, and the proxy subscribes and unsubscribes listeners
 * through its ActorApiContext. One StageFixture, created before all tests and closed after them,
 * hosts Talker and runs every proxy call. Listeners are called asynchronously, so the tests poll
 * with await before asserting. The cases cover delivery order, registering the same listener
 * twice, unsubscribing, a missing target actor and an event payload the listener's reader cannot
 * decode.
 */
package com.calnolio.actor_stage;

import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.annotation.OffEvent;
import com.calnolio.actor.annotation.OnEvent;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventTest {

    /**
     * Vendor 900 and class 120 form the "900,120" prefix of the operation ids that both proxy and
     * actor use, so command 1 becomes "900,120/1".
     */
    @ActorApiId(vendorId = 900, classId = 120)
    interface TalkApi extends ActorApi {
        @Command(1) Promise<Void> say(String s);
        @OnEvent Promise<Void> onSaid(Consumer<String> listener);
        @OffEvent Promise<Void> offSaid(Consumer<String> listener);
    }

    static final class TalkProxy extends AbstractActorApiProxy implements TalkApi {
        TalkProxy(String address) { super(ActorAddress.of(address)); }
        /**
         * Sends the string as the only argument and passes no reader, since the promise carries
         * Void.
         */
        public Promise<Void> say(String s) { return call("900,120/1", w -> w.writeString(s), null); }
        /**
         * Subscribes by event name with a reader that decodes the payload as a string, matching
         * the writeString used when Talker fires it.
         */
        public Promise<Void> onSaid(Consumer<String> l) { return context().onEvent("said", l, r -> r.readString()); }
        public Promise<Void> offSaid(Consumer<String> l) { return context().offEvent("said", l); }
        /**
         * Subscribes to the same event but decodes the payload as an int, which cannot read what
         * Talker writes; this drives the unreadable-event case.
         */
        Promise<Void> onSaidAsInt(Consumer<Integer> l) { return context().onEvent("said", l, r -> r.readInt()); }
    }

    static final class Talker extends Actor {
        Talker() { super(ActorAddress.of("talker"), "talker"); }

        protected Promise<?> loadOperations(ActorApiContext c) {
            // Registers the handler under the id the proxy calls: it reads the argument, fires it
            // as "said" written with writeString, and replies with an empty OK.
            return c.injectOperation("900,120/1", a -> {
                fireEvent("said", a.readString(), (v, w) -> w.writeString(v));
                return CallResult.of(okVoid(), null);
            });
        }
    }

    /**
     * Shared by every test in the class; its errors list collects the exceptions the stage reports
     * and is checked by the second test.
     */
    static StageFixture fx;

    @BeforeAll static void start() throws Exception { fx = new StageFixture(new Talker()); }
    @AfterAll static void stop() { fx.close(); }

    /** Polls up to 5 s until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Returns once the condition holds or about 5 s have passed, checking every 5 ms; it never
        // fails on its own, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    static <T> Failure failure(StageFixture fx, Supplier<Promise<T>> call) {
        // Runs the call through the fixture, expects an ActorRuntimeException and returns its
        // Failure for comparison.
        return assertThrows(ActorRuntimeException.class, () -> fx.call(call)).failure();
    }

    @Test
    void subscribersHearEventsInOrderUntilTheyUnsubscribe() throws Exception {
        TalkProxy t = new TalkProxy("talker");
        // Copy-on-write lists, because listeners are called on a stage thread while the test
        // thread reads the lists.
        List<String> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        Consumer<String> la = a::add, lb = b::add;
        fx.call(() -> t.onSaid(la));
        fx.call(() -> t.onSaid(lb));
        fx.call(() -> t.onSaid(lb)); // the same listener again replaces its registration
        // Each fx.call waits for its say to finish before the next one is sent, so the events fire
        // in the order "1", "2", "3".
        for (String s : List.of("1", "2", "3")) fx.call(() -> t.say(s));
        await(() -> a.size() >= 3 && b.size() >= 3);
        assertEquals(List.of("1", "2", "3"), a);
        // After la is removed, a must stay at three entries while b gets "4" and "5"; b holding
        // exactly five entries also shows that registering lb twice delivers each event only once.
        fx.call(() -> t.offSaid(la));
        fx.call(() -> t.say("4"));
        fx.call(() -> t.say("5"));
        await(() -> b.size() >= 5);
        assertEquals(List.of("1", "2", "3", "4", "5"), b);
        assertEquals(List.of("1", "2", "3"), a);
        // Removes lb so the shared Talker has no listeners left for the other test.
        fx.call(() -> t.offSaid(lb));
    }

    @Test
    void subscribingToNoActorFailsAndUnreadableEventReachesExceptionHandler() throws Exception {
        // Expected failure for an address with no local actor and no remote stage alias;
        // subscribing and unsubscribing must both report it.
        Failure nf = Failure.notFound("No actor with address nobody found on the local stage and the address "
                + "does not contain a remote stage alias!");
        assertEquals(nf, failure(fx, () -> new TalkProxy("nobody").onSaid(s -> { })));
        assertEquals(nf, failure(fx, () -> new TalkProxy("nobody").offSaid(s -> { })));

        TalkProxy t = new TalkProxy("talker");
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // Subscribes with the int reader, so the string payload fired by the following say cannot
        // be decoded.
        fx.call(() -> t.onSaidAsInt(heard::add));
        fx.call(() -> t.say("not an int"));
        // Polls until an error about the event reaches the fixture; the exact message is checked
        // next, and the listener must have received nothing.
        await(() -> fx.errors.stream().anyMatch(e -> String.valueOf(e.getMessage()).contains("Event said of talker")));
        assertTrue(fx.errors.stream().anyMatch(e -> "Event said of talker cannot be read".equals(e.getMessage())),
                fx.errors.toString());
        assertTrue(heard.isEmpty());
    }
}
