/*
 * Tests an ObjectbaseActor, Counter, whose state lives in one Tally root and whose operations are
 * registered as read, write or observe operations; CounterProxy drives it through a StageFixture.
 * The proxy also calls built-in commands under "779,4891/4212/<n>" for statistics and transaction
 * lists, and ObjectbaseObserverApi under "779,4891/4711" browses the stored data. Counter.holds
 * keeps a transaction open until release is called, and inActor runs code on the actor's own
 * thread and blocks for its result. Tests cover revisions, persistence with backups and snapshots,
 * an external objectbase, conflicts after a restart, rollback, nesting rules, concurrent reads,
 * shutdown and observers.
 */
package com.calnolio.actor_stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ObjectbaseActorContext;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Failure.BasicReason;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.ObjectbaseActorApiContext;
import com.calnolio.actor.objectbase.ObjectbaseActorConfiguration;
import com.calnolio.actor.objectbase.backup.BackupStrategy;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.IntObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.StringObjectbaseData;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor_stage.obtest._ScottysAgent.Tally;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.solo.IOptional;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.Objectbases;
import com.calnolio.objectbase.TransactionDetails;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

class ObjectbaseTest {
    static {
        // Scotty (base) instantiates the root's agent; the objectbase viewer reads the root's field.
        for (Module m : List.of(Scotty.class.getModule(), Objectbase.class.getModule())) {
            // Runs once at class load, before any test touches a root, and opens only the package
            // that holds Tally.
            ObjectbaseTest.class.getModule().addOpens("com.calnolio.actor_stage.obtest", m);
        }
    }

    @ActorApiId(vendorId = 900, classId = 160)
    public interface CounterApi extends ActorApi {
        /**
         * Each command n maps to the id "900,160/n"; whether it runs as a read or a write is
         * decided in Counter.loadOperations.
         */
        @Command(1) Promise<Integer> inc();
        @Command(2) Promise<Integer> get();
        @Command(3) Promise<Integer> incAndFail(int how);
        @Command(4) Promise<Integer> holdRead();
        @Command(5) Promise<Integer> holdWrite();
        @Command(6) ObservePromise<RLong> watch();
        @Command(7) Promise<String> caller();
    }

    static final class CounterProxy extends AbstractActorApiProxy implements CounterApi {
        CounterProxy(String address) { super(ActorAddress.of(address)); }
        public Promise<Integer> inc() { return call("900,160/1", w -> { }, ReturnValueReader::readInt); }
        public Promise<Integer> get() { return call("900,160/2", w -> { }, ReturnValueReader::readInt); }
        public Promise<Integer> incAndFail(int how) { return call("900,160/3", w -> w.writeInt(how), ReturnValueReader::readInt); }
        public Promise<Integer> holdRead() { return call("900,160/4", w -> { }, ReturnValueReader::readInt); }
        public Promise<Integer> holdWrite() { return call("900,160/5", w -> { }, ReturnValueReader::readInt); }
        public ObservePromise<RLong> watch() {
            // Observe commands go through observeLong with the target address instead of call, so
            // the caller gets a live RLong.
            return context().observeLong(new ObserveCallParameters(context().getTargetAddress(), "900,160/6", w -> { }));
        }
        public Promise<String> caller() { return call("900,160/7", w -> { }, ReturnValueReader::readString); }
        Promise<RList<TransactionDetails>> txns(int command) {
            // Returns a live list of TransactionDetails; readsRunSideBySideWhileWritesWait uses
            // command 8 for running and 9 for pending transactions.
            return context().observeList(new ObserveCallParameters(context().getTargetAddress(), "779,4891/4212/" + command,
                    w -> { }), r -> r.readBeamable(TransactionDetails.class)).thenMap(l -> {
                l.onListChanged(e -> { }); // an observed collection is only kept in sync while it has a listener
                return l;
            });
        }
        /**
         * The tests read command 1 as the current revision id, 12 as epoch millis, 14 as the
         * object count of the root, 4 as an int and 5 as a double; 13 goes through the reader
         * overload as an optional directory.
         */
        Promise<Long> stat(int command) { return call("779,4891/4212/" + command, w -> { }, ReturnValueReader::readLong); }
        <T> Promise<T> stat(int command, IoFunction<ReturnValueReader, T> reader) { return call("779,4891/4212/" + command, w -> { }, reader); }
    }

    static class Counter extends ObjectbaseActor implements CounterApi {
        /**
         * Writes every int result; a negative value makes writing fail with IOException, so
         * incAndFail(2), which returns -1, ends in ERROR even though its body succeeded.
         */
        static final IoBiConsumer<Integer, ReturnValueWriter> INT = (r, w) -> {
            if (r < 0) throw new IOException("unwritable");
            w.writeInt(r);
        };
        /**
         * Each entry completes one pending promise, and the transaction behind it stays open until
         * release runs the entry.
         */
        final Queue<Runnable> holds = new ConcurrentLinkedQueue<>();
        /**
         * Incremented on the actor's thread and read by the test thread, hence volatile; a
         * conflict test uses it to show that inc's body never ran.
         */
        volatile int runs;

        Counter(String address, ObjectbaseActorConfiguration config) { super(ActorAddress.of(address), address, config); }

        /**
         * A single root, a new Tally under key 1; the observer API reports it as the only root.
         */
        public RMap<Integer, BeamableObject> initObjectbaseRoots() {
            WMap<Integer, BeamableObject> roots = WMap.of();
            roots.inject(1, new Tally());
            return roots;
        }

        ObjectbaseActorContext ctx() { return ActorAccess.context(this); }
        Tally root() { return ctx().getRoot(1); }
        public Promise<Integer> inc() {
            runs++;
            Tally t = root();
            // last carries the new count so watchers see 1, 2, ...; names, scores and tags each
            // gain one entry per call, so three calls leave names n1, n2, n3.
            t.last.set(++t.count);
            t.names.inject("n" + t.count);
            t.scores.inject("s" + t.count, t.count);
            t.tags.inject("t" + t.count);
            return promiseOk(t.count);
        }
        public Promise<Integer> get() { return promiseOk(root().count); }
        public Promise<Integer> incAndFail(int how) {
            // Changes count, last and names before failing, and each change must be rolled back:
            // how 0 returns a BAD_REQUEST failure, 1 throws and yields ERROR, and any other value
            // returns -1, which INT cannot write, also ERROR.
            root().count++;
            root().last.set(-1);
            root().names.inject("rolled back");
            if (how == 1) throw new IllegalStateException("thrown");
            return how == 0 ? promiseFailed(Failure.badRequest("refused")) : promiseOk(-1);
        }
        public Promise<Integer> holdRead() { return hold(); }
        public Promise<Integer> holdWrite() { return hold(); }
        private Promise<Integer> hold() {
            // Reads the count inside the transaction and answers with it later, so both held reads
            // in the concurrency test answer 0.
            int seen = root().count;
            PendingPromise<Integer> p = Promise.pending();
            holds.add(() -> p.ok(seen));
            return p;
        }
        public ObservePromise<RLong> watch() { return ObservePromise.of(root().last); }
        /**
         * Returns the current caller's avatar as text, so a test can see the avatar set on the
         * driver arrive at the actor.
         */
        public Promise<String> caller() { return promiseOk(String.valueOf(ActorAccess.getCurrentAvatar(this))); }
        /**
         * Runs and removes every queued completion, which lets the held transactions finish;
         * called from the test thread.
         */
        void release() { for (Runnable r; (r = holds.poll()) != null; ) r.run(); }
        <T> T inActor(Function<ObjectbaseActorContext, Promise<T>> f) throws Exception {
            // Posts f onto the actor's thread with postRunnable and blocks up to 5 seconds for the
            // value of the promise it returns.
            return PromiseUtil.block(this::postRunnable, 5, TimeUnit.SECONDS, () -> f.apply(ctx()));
        }

        @Override
        protected Promise<?> loadOperations(ActorApiContext context) {
            ObjectbaseActorApiContext c = (ObjectbaseActorApiContext) context;
            // The inherited operations, such as statistics and the observer commands, are
            // registered alongside these; the read or write kind matters, since two holdReads run
            // together while holdWrite keeps others waiting.
            return promiseOfAll(super.loadOperations(context),
                    c.injectWriteOperation("900,160/1", a -> CallResult.of(inc(), INT)),
                    c.injectReadOperation("900,160/2", a -> CallResult.of(get(), INT)),
                    c.injectWriteOperation("900,160/3", a -> CallResult.of(incAndFail(a.readInt()), INT)),
                    c.injectReadOperation("900,160/4", a -> CallResult.of(holdRead(), INT)),
                    c.injectWriteOperation("900,160/5", a -> CallResult.of(holdWrite(), INT)),
                    c.injectObserveLongOperation("900,160/6", a -> watch()),
                    c.injectReadOperation("900,160/7", a -> CallResult.of(caller(), (r, w) -> w.writeString(r))));
        }
    }

    /**
     * Default configuration with no objectbase directory, used by tests that do not check
     * persistence.
     */
    static final ObjectbaseActorConfiguration TRANSIENT = ObjectbaseActorConfiguration.of();

    static Object reason(Executable call) {
        // Returns only the reason of the failure carried by the expected ActorRuntimeException.
        return assertThrows(ActorRuntimeException.class, call).failure().reason();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for about 5 s, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    static <T> T await(Promise<T> promise) throws Exception {
        return PromiseUtil.block(5, TimeUnit.SECONDS, promise);
    }

    @Test
    void countsInTransactionsWithStatisticsAndObserver() throws Exception {
        long t0 = System.currentTimeMillis();
        Counter counter = new Counter("ob1", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob1");
            // Revision before any increment; each committed inc raises it by one while the read
            // get does not, so three increments give rev + 3.
            long rev = fx.call(() -> p.stat(1));
            for (int i = 1; i <= 3; i++) assertEquals(i, fx.call(p::inc));
            assertEquals(3, fx.call(p::get));
            assertEquals(rev + 3, fx.call(() -> p.stat(1)));
            long start = fx.call(() -> p.stat(12));
            // The start time must fall between one second before the test began and now.
            assertTrue(start >= t0 - 1000 && start <= System.currentTimeMillis(), "epoch millis: " + start);
            assertEquals(Scotty.count(counter.root()), fx.call(() -> p.stat(14)));
            // Without a directory, command 13 returns an empty optional.
            assertFalse(fx.call(() -> p.stat(13, r -> (IOptional<?>) r.readBeamable(IOptional.class, x -> x.readString()))).isPresent());

            ObjectbaseObserverApi obs = ObjectbaseObserverApi.of(counter.actorAddress(), "779,4891/4711");
            IMap<Integer, AbstractAddressableObjectbaseData> roots = fx.call(obs::getRoots);
            assertEquals(1, roots.size());
            // Field 0 of the root holds the count, 3 after three increments.
            assertEquals(new IntObjectbaseData(3), fx.call(() -> obs.getFieldData((DefaultObjectbaseData) roots.get(1), 0)));
            assertEquals(rev + 3, fx.call(obs::getCurrentRevisionID));
            // The avatar set on the driver must be what caller reports from inside the actor.
            ActorAccess.setActorAvatar(fx.driver, Avatar.of("alice"));
            assertEquals(String.valueOf(Avatar.of("alice")), fx.call(p::caller));

            // Registers a plain operation instead of a read or write operation and skips
            // super.loadOperations; starting such an actor must fail.
            Counter bad = new Counter("ob1bad", TRANSIENT) {
                @Override
                protected Promise<?> loadOperations(ActorApiContext c) {
                    return c.injectOperation("900,160/1", a -> CallResult.of(inc(), INT));
                }
            };
            assertThrows(ActorRuntimeException.class, () -> await(fx.stage.startActor(bad)));
        }
    }

    @Test
    void persistsAcrossRestartSnapshotsAndBacksUp() throws Exception {
        // dir holds the persistent objectbase; dir2 starts empty and is filled from the snapshot.
        Path dir = Files.createTempDirectory("ob"), dir2 = Files.createTempDirectory("ob");
        Counter counter = new Counter("ob2", ObjectbaseActorConfiguration.of().withObjectBaseDirectory(DirectoryPath.of(dir))
                .withBackupStrategy(BackupStrategy.periodic(20)));
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob2");
            for (int i = 0; i < 3; i++) fx.call(p::inc);
            long rev = fx.call(() -> p.stat(1));
            // Waits until the periodic backup is byte-identical to the main file: Files.mismatch
            // returns -1 for identical files, and an IOException, for example a file not written
            // yet, counts as not ready.
            until(() -> {
                try {
                    return Files.mismatch(dir.resolve("objectbase.dat"), dir.resolve("backup/objectbase.dat")) == -1;
                } catch (IOException e) {
                    return false;
                }
            });
            RamTunnels.RamTunnel tape = RamTunnels.of();
            // The snapshot is taken into a RAM tunnel before the actor stops and later seeds ob2b.
            counter.ctx().createSnapshot(tape);
            await(fx.stage.stopActor(counter));

            // A new Counter on the same directory, without backup, must load count 3 and the same
            // revision.
            await(fx.stage.startActor(new Counter("ob2", ObjectbaseActorConfiguration.of().withObjectBaseDirectory(DirectoryPath.of(dir)))));
            assertEquals(3, fx.call(p::get));
            assertEquals(rev, fx.call(() -> p.stat(1)));
            ObjectbaseObserverApi obs = ObjectbaseObserverApi.of(counter.actorAddress(), "779,4891/4711");
            DefaultObjectbaseData root = (DefaultObjectbaseData) fx.call(obs::getRoots).get(1);
            ListObjectbaseData names = (ListObjectbaseData) fx.call(() -> obs.getFieldData(root, 1));
            // Field 1 is names; reading from index 1 returns n2 and n3, with 3 as the total size.
            assertEquals(new PartialList<>(IList.ofAll(List.of(new StringObjectbaseData("n2"), new StringObjectbaseData("n3"))), 3),
                    fx.call(() -> obs.getListData(names, 1, 5)));
            MapObjectbaseData scores = (MapObjectbaseData) fx.call(() -> obs.getFieldData(root, 2));
            assertEquals(new PartialList<>(IList.ofAll(List.of(new ObjectbaseDataPair(new StringObjectbaseData("s3"), new IntObjectbaseData(3), 2))), 3),
                    fx.call(() -> obs.getMapData(scores, 2, 1)));
            SetObjectbaseData tags = (SetObjectbaseData) fx.call(() -> obs.getFieldData(root, 3));
            assertEquals(new PartialList<>(IList.ofAll(List.of(new StringObjectbaseData("t1"))), 3), fx.call(() -> obs.getSetData(tags, 0, 1)));
            // With a directory configured, command 13 returns that directory.
            assertEquals(DirectoryPath.of(dir), fx.call(() -> p.stat(13, r -> (IOptional<?>) r.readBeamable(IOptional.class,
                    x -> DirectoryPath.of(x.readString())))).get());

            // ob2b starts in the empty dir2 from the snapshot tape and must report the same count
            // and revision as ob2.
            await(fx.stage.startActor(new Counter("ob2b", ObjectbaseActorConfiguration.of()
                    .withObjectBaseDirectory(DirectoryPath.of(dir2)).withSnapshotTunnel(tape.start()))));
            CounterProxy p2 = new CounterProxy("ob2b");
            assertEquals(3, fx.call(p2::get));
            assertEquals(rev, fx.call(() -> p2.stat(1)));
        }
    }

    @Test
    void externalObjectbaseWinsOverDirectory() throws Exception {
        Path dir = Files.createTempDirectory("ob");
        Objectbase external = Objectbases.createTransient();
        // The external objectbase is seeded with root 1 in its own write; the Counter gets both it
        // and a directory, and writes must land in the external one with no objectbase.dat
        // created.
        external.executeWrite("seed", () -> external.addRoot(1, new Tally()));
        Counter counter = new Counter("ob9", TRANSIENT.withObjectBase(external).withObjectBaseDirectory(DirectoryPath.of(dir)));
        try (StageFixture fx = new StageFixture(counter)) {
            assertEquals(1, fx.call(new CounterProxy("ob9")::inc));
            assertEquals(1, ((Tally) external.getRoot(1)).count);
            assertFalse(Files.exists(dir.resolve("objectbase.dat")));
        }
    }

    @Test
    void callerThatSawANewerRevisionGetsConflict() throws Exception {
        Counter counter = new Counter("ob3", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob3");
            for (int i = 0; i < 3; i++) fx.call(p::inc);
            // The fresh actor starts over at revision 1, while p has seen the old actor's later
            // revision.
            await(fx.stage.stopActor(counter));
            Counter fresh = new Counter("ob3", TRANSIENT);
            await(fx.stage.startActor(fresh));
            // Both the read and the write must be refused with CONFLICT before inc's body runs, so
            // runs stays 0 and the revision stays 1.
            assertEquals(BasicReason.CONFLICT, reason(() -> fx.call(p::get)));
            assertEquals(BasicReason.CONFLICT, reason(() -> fx.call(p::inc)));
            assertEquals(0, fresh.runs);
            assertEquals(1L, fx.call(() -> p.stat(1)));
        }
    }

    @Test
    void failedWritesAreRolledBack() throws Exception {
        Counter counter = new Counter("ob4", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob4");
            fx.call(p::inc);
            // Reads the names list's content and identity hash inside a read transaction, so
            // comparing before and after checks both the elements and the list object.
            Function<ObjectbaseActorContext, Promise<String>> names = c -> c.runInReadTransaction(() ->
                    counter.promiseOk(counter.root().names + " in " + System.identityHashCode(counter.root().names)));
            String before = counter.inActor(names);
            // Four failure paths follow, a failed promise, a throw, an unwritable result and a
            // conflict inside a write; afterwards the count must still be 1 and the revision 2,
            // the start value 1 plus one inc.
            assertEquals(BasicReason.BAD_REQUEST, reason(() -> fx.call(() -> p.incAndFail(0))));
            assertEquals(BasicReason.ERROR, reason(() -> fx.call(() -> p.incAndFail(1))));
            assertEquals(BasicReason.ERROR, reason(() -> fx.call(() -> p.incAndFail(2))));
            assertEquals(BasicReason.CONFLICT, reason(() -> counter.inActor(c -> c.runInWriteTransaction(() -> {
                counter.root().count = 9;
                return counter.promiseFailed(Failure.conflict("no"));
            }))));
            assertEquals(1, fx.call(p::get));
            assertEquals(before, counter.inActor(names)); // the same list, with its committed elements
            assertEquals(2L, fx.call(() -> p.stat(1)));
        }
    }

    @Test
    void runInTransactionBranches() throws Exception {
        Counter counter = new Counter("ob5", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            // The value returned from a write transaction must not be the live root but must carry
            // count 7; the commit raises the revision from 1 to 2.
            Tally result = counter.inActor(c -> c.runInWriteTransaction(() -> {
                counter.root().count = 7;
                return counter.promiseOk(counter.root());
            }));
            assertEquals(7, result.count);
            assertNotSame(counter.root(), result);
            assertEquals(2L, (long) counter.inActor(c -> c.getStatisticsAccess().currentRevisionId()));
            // Starting a read transaction inside another one throws IllegalStateException, whose
            // message the inner catch returns.
            assertEquals("Cannot start transaction from within another transactions", counter.inActor(c ->
                    c.runInReadTransaction(() -> {
                        try {
                            c.runInReadTransaction(() -> counter.promiseOk(0));
                            return counter.promiseOk("nested transaction started");
                        } catch (IllegalStateException e) {
                            return counter.promiseOk(e.getMessage());
                        }
                    })));
            // Starting a write transaction from the driver instead of the actor's thread must
            // throw an IllegalStateException.
            String message = fx.call(() -> {
                try {
                    counter.ctx().runInWriteTransaction(() -> counter.promiseOk(0));
                    return Promise.of("started from the driver");
                } catch (IllegalStateException e) {
                    return Promise.of(e.getMessage());
                }
            });
            assertTrue(message.startsWith("Cannot start transaction for actor"), message);
        }
    }

    @Test
    void readsRunSideBySideWhileWritesWait() throws Exception {
        Counter counter = new Counter("ob6", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob6");
            // Both lists stay in sync with the actor while the test holds them.
            RList<TransactionDetails> running = fx.call(() -> p.txns(8)), pending = fx.call(() -> p.txns(9));
            List<Promise<Integer>> calls = new CopyOnWriteArrayList<>();
            // Both reads are sent within one driver call and stay open until release.
            fx.call(() -> {
                calls.add(p.holdRead());
                calls.add(p.holdRead());
                return Promise.okVoid();
            });
            // Two held completions and two running transactions show both reads running at the
            // same time.
            until(() -> counter.holds.size() == 2 && running.size() == 2);
            // Commands 4 and 5 must report 2 and 1.3 while the two reads are open.
            assertEquals(2, fx.call(() -> p.stat(4, ReturnValueReader::readInt)));
            assertEquals(1.3, fx.call(() -> p.stat(5, ReturnValueReader::readDouble)), 1e-9);
            // Promise.of makes fx.call return the promise without waiting for it; the write must
            // sit as the only pending transaction and the revision stays 1.
            calls.add(fx.call(() -> Promise.of(p.inc())));
            until(() -> pending.size() == 1 && pending.iterator().next().isWrite());
            assertEquals(1L, fx.call(() -> p.stat(1)));
            counter.release();
            // Both reads saw 0; the write runs only after they finish and returns 1.
            assertEquals(0, await(calls.get(0)));
            assertEquals(0, await(calls.get(1)));
            assertEquals(1, await(calls.get(2)));
            // Once all three finish, nothing is running or pending.
            until(() -> running.size() + pending.size() == 0);
        }
    }

    @Test
    void stoppingFailsQueuedAndNewOperationsWithShutdown() throws Exception {
        Counter counter = new Counter("ob7", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob7");
            // The write is held open, so the inc sent next must queue behind it.
            Promise<Integer> held = fx.call(() -> Promise.of(p.holdWrite()));
            until(() -> counter.holds.size() == 1);
            Promise<Integer> queued = fx.call(() -> Promise.of(p.inc()));
            fx.call(() -> p.stat(1)); // its reply comes after the inc has been queued
            // Stopping while the write is held fails the queued inc and any new call with
            // SHUTDOWN, while the held write still finishes with 0 after release and only then
            // does the stop complete.
            Promise<Void> stop = fx.stage.stopActor(counter);
            assertEquals(BasicReason.SHUTDOWN, reason(() -> await(queued)));
            assertEquals(BasicReason.SHUTDOWN, reason(() -> fx.call(p::get)));
            counter.release();
            assertEquals(0, await(held));
            await(stop);
            for (int i = 0; i < 5; i++) { // a read whose worker still deploys when the stop begins
                Counter again = new Counter("ob7", TRANSIENT);
                await(fx.stage.startActor(again));
                List<Promise<?>> readAndStop = new CopyOnWriteArrayList<>();
                // The read and the stop start in one runnable on the actor's thread, so the stop
                // begins while the read is just starting; five rounds follow, and the fixture must
                // record no errors.
                again.postRunnable(() -> {
                    readAndStop.add(again.ctx().runInReadTransaction(() -> again.promiseOk(0)));
                    readAndStop.add(fx.stage.stopActor(again));
                });
                until(() -> readAndStop.size() == 2);
                await(readAndStop.get(1));
            }
            assertEquals(List.of(), fx.errors);
        }
    }

    @Test
    void observersSeeOnlyCommittedChanges() throws Exception {
        Counter counter = new Counter("ob8", TRANSIENT);
        try (StageFixture fx = new StageFixture(counter)) {
            CounterProxy p = new CounterProxy("ob8");
            List<Long> seen = new CopyOnWriteArrayList<>();
            // Attaches a change listener to the observed RLong; the returned 0 only lets fx.call
            // complete.
            fx.call(() -> p.watch().thenMap(l -> {
                l.onChanged(e -> seen.add(e.newValue()));
                return 0;
            }));
            fx.call(p::inc);
            until(() -> seen.contains(1L));
            // The failed write set last to -1 inside its transaction; observers must not see that,
            // and the current value stays 1.
            assertEquals(BasicReason.BAD_REQUEST, reason(() -> fx.call(() -> p.incAndFail(0))));
            assertEquals(1L, fx.call(() -> p.watch().thenMap(RLong::get)));
            fx.call(p::inc); // the rolled-back write kept the root object the observer listens to
            until(() -> seen.contains(2L));
            // Exactly the committed values 1 and 2 reach the listener, in order.
            assertEquals(List.of(1L, 2L), seen);
            assertEquals(2, fx.call(p::get));
        }
    }
}
