/*
 * Checks observes end to end on one stage: a Holder actor serves one writable value of every
 * observable kind as an observe operation, and HolderProxy calls open read copies of them on the
 * fixture's driver. Holder.change mutates all kinds together and returns their text, which dump
 * rebuilds from the observed copies in the same order, so one string comparison covers all eleven
 * kinds. Observes are created and read through fx.call and on, while heard and the counters map
 * are read from the test thread. A listener attached with listen or listened is what requests the
 * update channel, and tests wait for State.SYNCHRONIZED before relying on changes arriving.
 */
package com.calnolio.actor_stage;

import static com.calnolio.actor_stage.EventTest.await;
import static com.calnolio.actor_stage.EventTest.failure;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.annotation.Observe;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.binding.State;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.RListSet;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.collection.solo.*;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObserveTest {
    /**
     * Readers and writers for the String and int values in observe and call payloads; S decodes on
     * the proxy side, while SW and IW encode on the Holder side.
     */
    static final GenericReader<String> S = ValueReader::readString;
    static final GenericWriter<String> SW = ValueWriter::writeString;
    static final GenericWriter<Integer> IW = ValueWriter::writeInt;
    /**
     * AB seeds list, set and listset; XY is what step 3 of change replaces them with.
     */
    static final List<String> AB = List.of("a", "b"), XY = List.of("x", "y");

    /**
     * The vendorId and classId form the "900,121/" prefix of every operation id that HolderProxy
     * sends and Holder registers, so both sides must keep the same numbers.
     */
    @ActorApiId(vendorId = 900, classId = 121)
    interface HolderApi extends ActorApi {
        @Observe @Command(1) ObservePromise<RInt> observeInt();
        @Observe @Command(2) ObservePromise<RLong> observeLong();
        @Observe @Command(3) ObservePromise<RDouble> observeDouble();
        @Observe @Command(4) ObservePromise<RBoolean> observeBoolean();
        @Observe @Command(5) ObservePromise<RObject<String>> observeObject();
        @Observe @Command(6) ObservePromise<ROptional<String>> observeOptional();
        @Observe @Command(7) ObservePromise<RList<String>> observeList();
        @Observe @Command(8) ObservePromise<RSet<String>> observeSet();
        @Observe @Command(9) ObservePromise<RListSet<String>> observeListSet();
        @Observe @Command(10) ObservePromise<RMap<String, Integer>> observeMap();
        @Observe @Command(11) ObservePromise<RTree<String>> observeTree();
        /** "@addr" relays the observe of counter "x" of the holder at addr. */
        @Observe @Command(12) ObservePromise<RInt> counter(String name);
        /** Step 1 injects, 2 extracts, 3 replaces; returns every kind's state, one a line. */
        @Command(20) Promise<String> change(int step);
        @Command(21) Promise<Void> bump(String name, int times);
    }

    /**
     * Each method turns an operation number into the id "900,121/k" and calls the context's typed
     * observe or call helper with the matching reader.
     */
    static final class HolderProxy extends AbstractActorApiProxy implements HolderApi {
        HolderProxy(String address) { super(ActorAddress.of(address)); }
        /**
         * Packs the target address, the operation id and the argument writer; the id must equal
         * one registered in Holder.loadOperations, or the call fails as not found.
         */
        ObserveCallParameters p(int k, IoConsumer<ArgsWriter> w) {
            return new ObserveCallParameters(context().getTargetAddress(), "900,121/" + k, w);
        }
        /**
         * Observe operations 1 to 11 take no arguments, so the writer writes nothing.
         */
        ObserveCallParameters p(int k) { return p(k, w -> { }); }
        public ObservePromise<RInt> observeInt() { return context().observeInt(p(1)); }
        public ObservePromise<RLong> observeLong() { return context().observeLong(p(2)); }
        public ObservePromise<RDouble> observeDouble() { return context().observeDouble(p(3)); }
        public ObservePromise<RBoolean> observeBoolean() { return context().observeBoolean(p(4)); }
        public ObservePromise<RObject<String>> observeObject() { return context().observeObject(p(5), S); }
        public ObservePromise<ROptional<String>> observeOptional() { return context().observeOptional(p(6), S); }
        public ObservePromise<RList<String>> observeList() { return context().observeList(p(7), S); }
        public ObservePromise<RSet<String>> observeSet() { return context().observeSet(p(8), S); }
        public ObservePromise<RListSet<String>> observeListSet() { return context().observeListSet(p(9), S); }
        /**
         * Maps need two readers, String keys and int values, matching the SW and IW writers that
         * Holder registers for operation 10.
         */
        public ObservePromise<RMap<String, Integer>> observeMap() { return context().observeMap(p(10), S, ValueReader::readInt); }
        public ObservePromise<RTree<String>> observeTree() { return context().observeTree(p(11), S); }
        /**
         * The name is the only argument; Holder's operation 12 reads it back with readString, and
         * a leading "@" makes Holder relay to another holder.
         */
        public ObservePromise<RInt> counter(String name) { return context().observeInt(p(12, w -> w.writeString(name))); }
        public Promise<String> change(int step) { return call("900,121/20", w -> w.writeInt(step), r -> r.readString()); }
        /**
         * The reader is null because the result is Void.
         */
        public Promise<Void> bump(String name, int n) { return call("900,121/21", w -> w.writeString(name).writeInt(n), null); }
    }

    /**
     * Source side of every observe: its W fields are handed out through ObservePromise.of, so
     * their changes are what observers receive.
     */
    static final class Holder extends Actor {
        final WInt i = WInt.of(1);
        final WLong l = WLong.of(5);
        final WDouble d = WDouble.of(.5);
        final WBoolean b = WBoolean.of(false);
        final WObject<String> o = WObject.of("o0");
        final WOptional<String> opt = WOptional.of();
        final WList<String> list = WList.ofAll(AB);
        final WSet<String> set = WSet.ofAll(AB);
        final WListSet<String> ls = WListSet.of();
        final WMap<String, Integer> map = WMap.of();
        final WTree<String> tree = WTree.of();
        /**
         * ConcurrentHashMap because heard and the cache test read it from the test thread while
         * the actor creates counters on demand.
         */
        final Map<String, WInt> counters = new ConcurrentHashMap<>();

        /**
         * The constructor seeds the kinds whose factories start empty: listset with a and b, map
         * with a=1 and b=2, tree with a childless root "r".
         */
        Holder(String address) {
            super(ActorAddress.of(address), address);
            ls.injectAll(AB);
            map.inject("a", 1);
            map.inject("b", 2);
            tree.set(node("r"));
        }

        static RTree.Node<String> node(String v) { return new RTree.Node<>(v, IList.of()); }

        /**
         * A step of 0 or less changes nothing and only reports. Each positive step gives all
         * eleven kinds a new value; for example, step 1 sets i to 2, l to 100, d to 1.5, b to
         * true, o to "o1" and opt to "v1", adds "c" to list, set, listset and map, and gives root
         * "r" a child "c".
         */
        String change(int s) {
            if (s > 0) {
                // Step 2 empties the optional through set(null), so it differs from the "v1" of
                // step 1 and the "v3" of step 3.
                i.set(s + 1); l.set(100L * s); d.set(s + .5); b.set(s % 2 == 1); o.set("o" + s); opt.set(s == 2 ? null : "v" + s);
                // list and listset are driven through the same WList calls, so their contents stay
                // equal after each step.
                for (WList<String> x : List.of(list, ls)) {
                    if (s == 1) x.inject("c"); else if (s == 2) x.extractIf("a"::equals); else x.replaceAll(XY);
                }
                if (s == 1) { set.inject("c"); map.inject("c", 3); }
                else if (s == 2) { set.extract("a"); map.extract("a"); }
                else { set.apply(SetChangeEvent.fullState(WSet.ofAll(XY), 0)); map.extract("b"); map.inject("b", 20); }
                // Only step 1 gives the root a child and only step 3 renames it, so steps 2 and 3
                // still differ from their predecessors (childless "r", then "s").
                tree.set(new RTree.Node<>(s == 3 ? "s" : "r", s == 1 ? IList.ofAll(List.of(node("c"))) : IList.of()));
            }
            // The order must match KINDS, since dump joins the observed copies in that order and
            // the first test compares the two strings line by line.
            return Stream.<Object>of(i, l, d, b, o, opt, list, set, ls, map, tree).map(String::valueOf)
                    .collect(Collectors.joining("\n"));
        }

        /**
         * A counter appears on first use, starting at 0, whether an observe or bump asks for it.
         */
        WInt counter(String name) { return counters.computeIfAbsent(name, k -> WInt.of(0)); }

        /**
         * Registers one handler per operation id; the eleven kind observes each return their field
         * as an already fulfilled ObservePromise.
         */
        protected Promise<?> loadOperations(ActorApiContext c) {
            return promiseOfAll(
                    c.injectObserveIntOperation("900,121/1", a -> ObservePromise.of(i)),
                    c.injectObserveLongOperation("900,121/2", a -> ObservePromise.of(l)),
                    c.injectObserveDoubleOperation("900,121/3", a -> ObservePromise.of(d)),
                    c.injectObserveBooleanOperation("900,121/4", a -> ObservePromise.of(b)),
                    c.injectObserveObjectOperation("900,121/5", a -> ObservePromise.of(o), SW),
                    c.injectObserveOptionalOperation("900,121/6", a -> ObservePromise.of(opt), SW),
                    c.injectObserveListOperation("900,121/7", a -> ObservePromise.of(list), SW),
                    c.injectObserveSetOperation("900,121/8", a -> ObservePromise.of(set), SW),
                    c.injectObserveListSetOperation("900,121/9", a -> ObservePromise.of(ls), SW),
                    c.injectObserveMapOperation("900,121/10", a -> ObservePromise.of(map), SW, IW),
                    c.injectObserveTreeOperation("900,121/11", a -> ObservePromise.of(tree), SW),
                    c.injectObserveIntOperation("900,121/12", a -> {
                        String n = a.readString();
                        // With a leading "@", the holder itself observes counter "x" at the named
                        // address and returns that promise, so a failure there reaches the caller
                        // relayed under operation 12; otherwise it observes its own counter.
                        return n.startsWith("@") ? new HolderProxy(n.substring(1)).counter("x") : ObservePromise.of(counter(n));
                    }),
                    c.injectOperation("900,121/20", a -> CallResult.of(promiseOk(change(a.readInt())),
                            (v, w) -> w.writeString(v))),
                    c.injectOperation("900,121/21", a -> {
                        WInt x = counter(a.readString());
                        // Each increment is a separate set, so bump("k", 11) yields eleven change
                        // events, which the cache test counts; zero or negative times leave the
                        // counter as it is.
                        for (int n = a.readInt(); n > 0; n--) x.set(x.get() + 1);
                        return CallResult.of(okVoid(), null);
                    }));
        }
    }

    /**
     * An actor with no operations, used only as a second observer whose stop should end its
     * observes.
     */
    static final class Watcher extends Actor {
        Watcher() { super(ActorAddress.of("watcher"), "watcher"); }
    }

    /**
     * One proxy method per kind, in the same order as Holder.change's report.
     */
    static final List<Function<HolderProxy, ObservePromise<?>>> KINDS = List.of(HolderProxy::observeInt,
            HolderProxy::observeLong, HolderProxy::observeDouble, HolderProxy::observeBoolean, HolderProxy::observeObject,
            HolderProxy::observeOptional, HolderProxy::observeList, HolderProxy::observeSet, HolderProxy::observeListSet,
            HolderProxy::observeMap, HolderProxy::observeTree);

    /**
     * Shared by all tests and started once by the fixture; only the first test calls change, and
     * the others use their own counter names or their own holder.
     */
    static final Holder holder = new Holder("holder");
    static StageFixture fx;

    @BeforeAll static void start() throws Exception { fx = new StageFixture(holder); }
    @AfterAll static void stop() { fx.close(); }

    /** Reads on the driver, where the observed copies live. */
    static <T> T on(Supplier<T> read) throws Exception { return fx.call(() -> Promise.of(read.get())); }

    /**
     * Picks the listener method by runtime type; anything that matches no earlier branch is cast
     * to RTree, so a new kind needs its own branch.
     */
    static void listen(Object r, Consumer<Object> l) {
        if (r instanceof RInt x) x.onChanged(l); else if (r instanceof RLong x) x.onChanged(l);
        else if (r instanceof RDouble x) x.onChanged(l); else if (r instanceof RBoolean x) x.onChanged(l);
        else if (r instanceof RObject<?> x) x.onChanged(l); else if (r instanceof ROptional<?> x) x.onChanged(l);
        else if (r instanceof RList<?> x) x.onListChanged(l); else if (r instanceof RSet<?> x) x.onSetChanged(l);
        else if (r instanceof RMap<?, ?> x) x.onMapChanged(l); else ((RTree<?>) r).onTreeChanged(l);
    }

    /** Attaches a listener at once (before the value arrives), so the channel is requested. */
    static <P extends ObservePromise<?>> Promise<P> listened(P p) {
        // p.value() may be called here before fulfilment; int observes accept that, while an
        // object observe throws, as the last test checks.
        listen(p.value(), e -> { });
        return Promise.of(p);
    }

    /**
     * False when the counter was never created; the tests take a listener on the source as an open
     * channel from some observer.
     */
    static boolean heard(Holder h, String counter) {
        WInt c = h.counters.get(counter);
        return c != null && c.hasListeners();
    }

    /**
     * The raw cast only serves to pass a list of differently typed promises to Promise.ofAll.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Promise<List<Object>> all(List<? extends Promise<?>> ps) { return Promise.ofAll((List) ps); }

    /**
     * One line per observed copy, in KINDS order, read on the driver.
     */
    static String dump(List<ObservePromise<?>> ps) throws Exception {
        return on(() -> ps.stream().map(p -> String.valueOf(p.value())).collect(Collectors.joining("\n")));
    }

    @Test
    void observerSeesInitialValueAndEachChangeOfEveryKind() throws Exception {
        HolderProxy h = new HolderProxy("holder");
        // The observes are created on the driver, so their copies live there.
        List<ObservePromise<?>> ps = on(() -> KINDS.stream().<ObservePromise<?>>map(k -> k.apply(h)).toList());
        // Waits until every initial value has arrived.
        fx.call(() -> all(ps));
        // Step 0 only reports the current state, giving the baseline that the fulfilled copies
        // must already equal.
        String was = fx.call(() -> h.change(0));
        assertEquals(was, dump(ps));
        // Listeners are attached now because an observe without one stops updating, as the next
        // test shows.
        fx.call(() -> all(ps.stream().map(p -> listened(p)).toList()));
        // Every channel must be up before the first change, so each step's updates reach the
        // copies.
        await(() -> on(() -> ps.stream().allMatch(p -> p.state() == State.SYNCHRONIZED)));
        for (int step = 1; step <= 3; step++) {
            int s = step;
            String want = fx.call(() -> h.change(s));
            // Polls until the copies catch up, then asserts again so that a timeout fails with the
            // step number.
            await(() -> want.equals(dump(ps)));
            assertEquals(want, dump(ps), "step " + s);
            String[] w = want.split("\n"), o = was.split("\n");
            // All 11 lines must differ from the previous step; for example, step 2 against step 1
            // moves i from 2 to 3 and the optional from "v1" to empty.
            assertEquals(11, IntStream.range(0, 11).filter(k -> !w[k].equals(o[k])).count(), "all kinds changed");
            was = want;
        }
        assertTrue(on(() -> ps.stream().allMatch(p -> p.state() == State.SYNCHRONIZED)));
    }

    @Test
    void cacheSharesObservesAndAnObserveWithoutListenersStopsUpdating() throws Exception {
        HolderProxy h = new HolderProxy("holder");
        // Two observes of the same counter on the same target return the same cached promise,
        // while another name gets its own.
        List<ObservePromise<RInt>> ps = on(() -> List.of(h.counter("k"), h.counter("k"), h.counter("j")));
        assertSame(ps.get(0), ps.get(1));
        assertNotSame(ps.get(0), ps.get(2));
        ObservePromise<RInt> p = ps.get(0);
        // The fulfilled observe yields the read copy r, and later updates land in this same
        // object.
        RInt r = fx.call(() -> p);
        Consumer<Object> l = e -> { };
        // Listening and bumping happen in one driver call; the bump's event is what moves r to 1.
        fx.call(() -> { listen(r, l); return h.bump("k", 1); });
        await(() -> on(() -> p.state() == State.SYNCHRONIZED && r.get() == 1));
        WInt source = holder.counters.get("k");
        assertTrue(source.hasListeners());

        // With the listener gone, eleven bumps drive the source from 1 to 12, while the copy
        // applies ten of them (reaching 11) before its channel closes.
        fx.call(() -> { r.offChanged(l); return h.bump("k", 11); });
        // Waits for both sides to settle: the copy goes UNSYNCHRONIZED and the source loses its
        // listener.
        await(() -> on(p::state) == State.UNSYNCHRONIZED && !source.hasListeners());
        assertEquals(State.UNSYNCHRONIZED, on(p::state));
        assertFalse(source.hasListeners());
        assertEquals(11, on(r::get), "ten events without listener are applied, the eleventh closes the channel");
        assertNotSame(p, on(() -> h.counter("k")), "an unsynchronized observe is not shared");

        // A new listener reopens the channel for the old p, which resynchronises to the source's
        // 12.
        fx.call(() -> { listen(r, l); return Promise.okVoid(); });
        await(() -> on(() -> p.state() == State.SYNCHRONIZED && r.get() == 12));
        assertEquals(12, on(r::get));
    }

    @Test
    void stoppingTheObserverEndsItsObservesAndStoppingTheTargetFailsThem() throws Exception {
        // A separate holder, so stopping it leaves the shared one running.
        Holder target = new Holder("holder2");
        Watcher watcher = new Watcher();
        PromiseUtil.block(5, SECONDS, fx.stage.startActors(target, watcher));
        HolderProxy h = new HolderProxy("holder2");
        List<Failure> failures = new CopyOnWriteArrayList<>();
        ObservePromise<RInt> mine = fx.call(() -> listened(h.counter("x").errorHandler(failures::add)));
        // The observe is created on the watcher's own thread, so the watcher, not the driver, is
        // the observer of "w".
        PromiseUtil.block(watcher::postRunnable, 5, SECONDS, () -> listened(h.counter("w")));
        await(() -> heard(target, "w") && heard(target, "x"));
        assertTrue(heard(target, "w"));

        // Stopping the observer drops its listener at the target, while the driver's observe of
        // "x" stays.
        PromiseUtil.block(5, SECONDS, fx.stage.stopActor(watcher));
        await(() -> !heard(target, "w"));
        assertFalse(heard(target, "w"));
        assertTrue(heard(target, "x"));

        // Stopping the target fails the remaining observe, and its handler receives
        // CONNECTION_LOST.
        PromiseUtil.block(5, SECONDS, fx.stage.stopActor(target));
        await(() -> failures.size() > 0);
        assertEquals(List.of(Failure.ofReason(Failure.BasicReason.CONNECTION_LOST, "Destination has shut down")), failures);
        assertEquals(State.ERROR, on(mine::state));
    }

    @Test
    void observeFailuresReachTheObserver() throws Exception {
        // No actor is started at "nobody", so any call there fails as not found.
        HolderProxy none = new HolderProxy("nobody");
        List<Failure> failures = new CopyOnWriteArrayList<>();
        ObservePromise<RInt> p = fx.call(() -> listened(none.observeInt().errorHandler(failures::add)));
        // The failure text names the address and the operation id of the observe.
        assertEquals(Failure.notFound("Destination not found; address: nobody; operationId: 900,121/1"),
                failure(fx, () -> p));
        await(() -> on(p::state) == State.ERROR && failures.size() > 0);
        assertEquals(State.ERROR, on(p::state));
        assertEquals(Failure.BasicReason.NOT_FOUND, failures.get(0).reason());

        // The holder exists but relays to "nobody", so the failure comes back naming operation 12.
        ObservePromise<RInt> q = fx.call(() -> listened(new HolderProxy("holder").counter("@nobody")));
        Failure relayed = Failure.notFound("Destination not found; address: nobody; operationId: 900,121/12");
        assertEquals(relayed, failure(fx, () -> q));
        await(() -> on(q::state) == State.ERROR);
        // The handler is attached only after the observe has already failed.
        fx.call(() -> Promise.of(q.errorHandler(failures::add)));
        await(() -> failures.size() > 1);
        // The first entry came from the earlier handler; the relayed failure must still reach a
        // handler attached after the fact.
        assertEquals(List.of(relayed), failures.subList(1, failures.size()), "a failure before errorHandler comes later");

        // An object observe whose value is requested before fulfilment throws
        // UnsupportedOperationException, which is caught on the driver so its message can be
        // compared.
        assertEquals("Calling ObservePromise.value() before the promise has been fulfilled is not supported for "
                + "this type of observables", fx.call(() -> {
                    try {
                        return Promise.of(String.valueOf(none.observeObject().value()));
                    } catch (UnsupportedOperationException e) {
                        return Promise.of(e.getMessage());
                    }
                }));
    }
}
