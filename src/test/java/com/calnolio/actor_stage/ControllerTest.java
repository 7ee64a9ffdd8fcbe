/*
 * Tests the stage controller and worker handling. A worker class is registered under its api id,
 * optionally with a service name; proxies created through StageAccess reach a fresh worker per
 * call, and the controller's observed set of running actors shows workers appearing and leaving.
 * The second test reads the running set, memory and cpu statistics and the objectbase registry
 * through hand-built controller calls, and follows an objectbase actor through start, stop and
 * restart. Observed collections update only while a listener is attached, so each test attaches
 * empty listeners before waiting on them with await.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.ObjectbaseActorConfiguration;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.observer.registry.ObjectbaseActorRegistryApi.ActorDetails;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.worker.Worker;
import com.calnolio.actor.worker.WorkerConfiguration;
import com.calnolio.actor_stage._systemactors.InternalStageControllerApi;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.file.DirectoryPath;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class ControllerTest {

    @ActorApiId(vendorId = 900, classId = 140)
    public interface WApi extends ActorApi {
        @Command(1) Promise<ActorAddress> self();
        @Command(2) Promise<Void> hang();
    }

    public static final class W extends Worker implements WApi {
        /**
         * Address of the last worker that ran hang; static and volatile because the test thread
         * polls it while the worker sets it.
         */
        static volatile ActorAddress hung;
        public W(ActorAddress a) { super(a, "w"); }
        public Promise<ActorAddress> self() { return promiseOk(actorAddress()); }
        /**
         * Returns a promise that never completes, keeping the worker busy until it is stopped or
         * the call is aborted.
         */
        public Promise<Void> hang() { hung = actorAddress(); return promisePending(); }
        @Override
        protected Promise<?> loadOperations(ActorApiContext c) {
            return promiseOfAll(c.injectOperation("900,140/1", a -> CallResult.of(self(), (v, w) -> w.writeBeamable(v))),
                    c.injectOperation("900,140/2", a -> CallResult.of(hang(), null)));
        }
    }

    /**
     * A worker with no api id annotation, which registerWorker rejects with
     * IllegalArgumentException.
     */
    public static final class NoId extends Worker {
        public NoId(ActorAddress a) { super(a, "n"); }
    }

    static final class WProxy extends AbstractActorApiProxy implements WApi {
        WProxy(String service) {
            // No service name gives the default worker configuration; a name selects workers
            // registered under that service.
            super(StageAccess.stageAccess().createWorkerProxy(ClassId.of(900, 140),
                    service == null ? new WorkerConfiguration() : new WorkerConfiguration().withServiceName(service)));
        }
        public Promise<ActorAddress> self() { return call("900,140/1", w -> { }, r -> r.readBeamable(ActorAddress.class)); }
        /**
         * callWorker returns an AbortablePromise, which lets the test abort the hang call.
         */
        public AbortablePromise<Void> hang() { return context().callWorker("900,140/2", w -> { }, null); }
    }

    /** The parts of StageControllerApi (779,4890) the tests use. */
    static final class Ctrl extends AbstractActorApiProxy {
        Ctrl() { super(ActorAddress.of(Stage.CONTROLLER_ADDRESS)); }
        /**
         * Builds observe parameters for an id under the controller's prefix; for example id "1"
         * gives "779,4890/1".
         */
        ObserveCallParameters op(String id) { return new ObserveCallParameters(context().getTargetAddress(), "779,4890/" + id, w -> { }); }
        ObservePromise<RSet<ActorAddress>> running() { return context().observeSet(op("1"), r -> r.readBeamable(ActorAddress.class)); }
        ObservePromise<RLong> freeMemory() { return context().observeLong(op("500/1")); }
        Promise<Long> maxMemory() { return call("779,4890/500/3", w -> { }, r -> r.readLong()); }
        Promise<Integer> cpuCores() { return call("779,4890/500/4", w -> { }, r -> r.readInt()); }
        ObservePromise<RList<ActorDetails>> obActors() { return context().observeList(op("501/3"), r -> r.readBeamable(ActorDetails.class)); }
        Promise<IMap<?, ?>> roots(long h) {
            return call("779,4890/501/101", w -> w.writeLong(h), r -> r.readBeamable(IMap.class, x -> x.readInt(), x -> x.readAny()));
        }
        Promise<Long> revision(long h) { return call("779,4890/501/103", w -> w.writeLong(h), r -> r.readLong()); }
    }

    static final ActorAddress OB = ActorAddress.of("ob");

    static final class Ob extends ObjectbaseActor {
        Ob() { super(OB, "ob", ObjectbaseActorConfiguration.of()); }
        /**
         * Starts with an empty root map, so roots() later reports size 0.
         */
        public RMap<Integer, BeamableObject> initObjectbaseRoots() { return WMap.of(); }
    }

    static <T> T call(Actor d, Supplier<Promise<T>> s) throws Exception {
        // Runs the supplier on d's thread through postRunnable and blocks up to 5 seconds for the
        // result.
        return PromiseUtil.block(d::postRunnable, 5, SECONDS, s::get);
    }

    static <T> Failure fail(Actor d, Supplier<Promise<T>> s) {
        return assertThrows(ActorRuntimeException.class, () -> call(d, s)).failure();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, then asserts the final state.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    @Test
    void workersRegisterCallAbortStopAndDeregister() throws Exception {
        StageFixture.Driver d = new StageFixture.Driver();
        // Builds its own stage with driver d and W registered without a service name;
        // shutdownAndWait in finally stops it.
        Stage st = Stage.of().withExceptionHandler((s, t) -> { }).createLogManager(DirectoryPath.of(Files.createTempDirectory("stage")))
                .keepStaticExecutionContext().withActor(d).registerWorker(W.class, W::new).headless().startStage();
        try {
            RSet<ActorAddress> run = call(d, new Ctrl()::running);
            // The empty listener keeps run updating for the await checks below.
            call(d, () -> { run.onSetChanged(e -> { }); return d.okVoid(); });
            ActorAddress w1 = call(d, () -> new WProxy(null).self());
            assertTrue(w1.toString().startsWith("Worker/"), w1.toString());
            ActorAddress w2 = call(d, () -> new WProxy(null).self());
            // Each call reaches a distinct worker address.
            assertNotEquals(w1, w2);
            // No worker is registered under svc yet.
            assertEquals(Failure.BasicReason.NOT_FOUND, fail(d, () -> new WProxy("svc").self()).reason());
            // The svc registration is added, then the nameless one removed, so afterwards only
            // service calls work.
            st.registerWorker(W.class, "svc", W::new).deregisterWorker(W.class);
            ActorAddress w3 = call(d, () -> new WProxy("svc").self());
            assertEquals("Worker with id 900,140 has not been registered on the stage!", fail(d, () -> new WProxy(null).self()).message());
            st.deregisterWorker(W.class, "svc");
            assertEquals(Failure.BasicReason.NOT_FOUND, fail(d, () -> new WProxy("svc").self()).reason());
            assertThrows(IllegalArgumentException.class, () -> st.registerWorker(NoId.class, NoId::new));
            assertThrows(UnsupportedOperationException.class,
                    () -> StageAccess.stageAccess().createWorkerProxy(ClassId.of(900, 140), new WorkerConfiguration()).observeInt(null));

            // The finished workers are expected to drop out of the running set without being
            // stopped.
            await(() -> !run.contains(w1) && !run.contains(w2) && !run.contains(w3));

            st.registerWorker(W.class, W::new);
            InternalStageControllerApi ctrl = InternalStageControllerApi.of(ActorAddress.of(Stage.CONTROLLER_ADDRESS));
            // hang's promise is wrapped in promiseOk, so call returns at once without waiting for
            // the hung call.
            call(d, () -> d.promiseOk(new WProxy(null).hang()));
            await(() -> W.hung != null && run.contains(W.hung));
            ActorAddress running = W.hung;
            call(d, () -> ctrl.stopWorker(running));
            await(() -> !run.contains(running));
            // A second stop of the same address fails with a message naming it.
            assertEquals("Worker with address " + running + " has not been started!", fail(d, () -> ctrl.stopWorker(running)).message());
            // The driver is running but is not a worker, so stopWorker reports NOT_FOUND.
            assertEquals(Failure.BasicReason.NOT_FOUND, fail(d, () -> ctrl.stopWorker(d.actorAddress())).reason());

            W.hung = null;
            // Wrapping in promiseOk hands back the AbortablePromise itself for the abort below.
            AbortablePromise<Void> p = call(d, () -> d.promiseOk(new WProxy(null).hang()));
            await(() -> W.hung != null);
            // The abort runs on the driver's thread and fails the promise with ABORTED.
            call(d, p::abort);
            assertEquals(Failure.BasicReason.ABORTED, assertThrows(ActorRuntimeException.class,
                    () -> PromiseUtil.block(5, SECONDS, p)).failure().reason());
            // After the abort the worker is no longer known to stopWorker.
            assertEquals(Failure.BasicReason.NOT_FOUND, fail(d, () -> ctrl.stopWorker(W.hung)).reason());
        } finally {
            st.shutdownAndWait();
        }
    }

    @Test
    void controllerTracksRunningActorsStatisticsAndObjectbaseRegistry() throws Exception {
        try (StageFixture fx = new StageFixture()) {
            Ctrl c = new Ctrl();
            RSet<ActorAddress> run = fx.call(c::running);
            RList<ActorDetails> obs = fx.call(c::obActors);
            RLong free = fx.call(c::freeMemory);
            fx.call(() -> { // updates flow only while a listener is attached
                run.onSetChanged(e -> { });
                obs.onListChanged(e -> { });
                free.onChanged(e -> { });
                return fx.driver.okVoid();
            });
            assertTrue(run.contains(fx.driver.actorAddress()));
            assertEquals(Runtime.getRuntime().maxMemory(), fx.call(c::maxMemory));
            assertEquals(Runtime.getRuntime().availableProcessors(), fx.call(c::cpuCores));
            long before = free.get();
            // Allocating 16 << 20 bytes changes free memory, so the observed value is expected to
            // move.
            byte[] junk = new byte[16 << 20];
            await(() -> free.get() != before);

            Ob ob = new Ob();
            PromiseUtil.block(5, SECONDS, fx.stage.startActor(ob));
            await(() -> run.contains(OB) && obs.size() == 1);
            ActorDetails det = obs.iterator().next();
            assertEquals(OB, det.address());
            // uniqueHandle names the registry entry; roots and revision take it as their argument.
            assertEquals(0, fx.call(() -> c.roots(det.uniqueHandle())).size());
            // The revision the controller reports for the handle matches the one the objectbase
            // actor reports itself.
            assertEquals(fx.call(() -> ObjectbaseObserverApi.of(OB, "779,4891/4711").getCurrentRevisionID()),
                    fx.call(() -> c.revision(det.uniqueHandle())));

            PromiseUtil.block(5, SECONDS, fx.stage.stopActor(ob));
            await(() -> !run.contains(OB) && obs.size() == 0);
            PromiseUtil.block(5, SECONDS, fx.stage.startActor(new Ob()));
            await(() -> obs.size() == 1);
            // A restarted objectbase actor gets the next handle, one higher than before.
            assertEquals(det.uniqueHandle() + 1, obs.iterator().next().uniqueHandle());
            assertEquals(0, fx.call(() -> c.roots(det.uniqueHandle() + 1)).size());
            // The old handle is gone from the registry and fails as not found.
            assertEquals(Failure.notFound("No objectbase actor is registered under handle " + det.uniqueHandle()),
                    fail(fx.driver, () -> c.roots(det.uniqueHandle())));
        }
    }
}
