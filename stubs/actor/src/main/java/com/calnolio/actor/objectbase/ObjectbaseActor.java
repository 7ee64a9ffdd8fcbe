// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ObjectbaseActorContext;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * An actor whose state lives in an objectbase; its operations run inside transactions. Every
 * objectbase actor also answers the {@link ObjectbaseStatisticsApi} ("779,4891/4212/n") and the
 * {@link ObjectbaseObserverApi} ("779,4891/4711/n"). A subclass that overrides
 * {@link #loadOperations} must include super.loadOperations(context) in the promise it returns.
 */
public abstract class ObjectbaseActor extends Actor implements ActorApi {
    private static final String STATISTICS = "779,4891/4212/";
    private static final String OBSERVER = "779,4891/4711/";

    private final ObjectbaseActorConfiguration configuration;

    protected ObjectbaseActor(ActorAddress address, String name, ObjectbaseActorConfiguration configuration) {
        super(address, name);
        this.configuration = Objects.requireNonNull(configuration);
    }

    /**
     * The roots of a new objectbase, by root id. Runs inside the transaction that fills a newly
     * created objectbase.
     */
    public abstract RMap<Integer, BeamableObject> initObjectbaseRoots();

    public final ObjectbaseActorConfiguration objectbaseActorConfiguration() {
        return configuration;
    }

    @Override
    protected Promise<?> loadOperations(ActorApiContext context) {
        final ObjectbaseActorApiContext ctx = (ObjectbaseActorApiContext) context;
        final ObjectbaseActorContext access = (ObjectbaseActorContext) context;
        final List<Promise<Void>> ops = new ArrayList<>();

        // Statistics: answered outside any transaction, except the beamed size (command 14).
        final Supplier<ObjectbaseStatisticsApi> s = access::getStatisticsAccess;
        final IoBiConsumer<Long, ReturnValueWriter> longWriter = (ret, w) -> w.writeLong(ret);
        final IoBiConsumer<Integer, ReturnValueWriter> intWriter = (ret, w) -> w.writeInt(ret);
        final IoBiConsumer<Double, ReturnValueWriter> doubleWriter = (ret, w) -> w.writeDouble(ret);
        ops.add(ctx.injectOperation(STATISTICS + 1, a -> CallResult.of(s.get().currentRevisionId(), longWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 2, a -> CallResult.of(s.get().revisionStackSize(), intWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 3,
                a -> CallResult.of(s.get().averageRevisionStackSize(), doubleWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 4,
                a -> CallResult.of(s.get().concurrentReadTransactions(), intWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 5,
                a -> CallResult.of(s.get().averageConcurrentReadTransactions(), doubleWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 6, a -> CallResult.of(s.get().transactionRuntime(), longWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 7,
                a -> CallResult.of(s.get().averageTransactionRuntime(), doubleWriter)));
        ops.add(ctx.injectObserveListOperation(STATISTICS + 8, a -> s.get().runningTransactions(),
                (w, e) -> w.writeBeamable(e)));
        ops.add(ctx.injectObserveListOperation(STATISTICS + 9, a -> s.get().pendingTransactions(),
                (w, e) -> w.writeBeamable(e)));
        ops.add(ctx.injectObserveLongOperation(STATISTICS + 10, a -> s.get().lastTransactionTimeInEpochMillis()));
        ops.add(ctx.injectObserveLongOperation(STATISTICS + 11, a -> s.get().lastUpdateTimeInEpochMillis()));
        ops.add(ctx.injectOperation(STATISTICS + 12,
                a -> CallResult.of(s.get().startTimeInEpochMillis(), longWriter)));
        ops.add(ctx.injectOperation(STATISTICS + 13, a -> CallResult.of(s.get().directoryPath(),
                (ret, w) -> w.writeBeamable((Beamable) ret, (pw, path) -> pw.writeString(path.toString())))));
        ops.add(ctx.injectReadOperation(STATISTICS + 14,
                a -> CallResult.of(s.get().calculateBeamedSize(), longWriter)));

        // Observer: each call runs in a read transaction, as the observer reads the objectbase.
        final Supplier<ObjectbaseObserverApi> o = access::getObserverAccess;
        ops.add(ctx.injectReadOperation(OBSERVER + 1, a -> CallResult.of(o.get().getRoots(),
                (ret, w) -> w.writeBeamable((Beamable) ret, (kw, k) -> kw.writeInt((Integer) k),
                        (vw, v) -> vw.writeBeamable((Beamable) v)))));
        ops.add(ctx.injectReadOperation(OBSERVER + 2, a -> CallResult.of(
                o.get().getFieldData(a.readBeamable(DefaultObjectbaseData.class), a.readInt()),
                (ret, w) -> w.writeBeamable(ret))));
        ops.add(ctx.injectReadOperation(OBSERVER + 3, a -> CallResult.of(o.get().getCurrentRevisionID(), longWriter)));
        ops.add(ctx.injectReadOperation(OBSERVER + 4, a -> CallResult.of(
                o.get().getListData(a.readBeamable(ListObjectbaseData.class), a.readInt(), a.readInt()),
                (ret, w) -> w.writeBeamable(ret, (ew, e) -> ew.writeBeamable((Beamable) e)))));
        ops.add(ctx.injectReadOperation(OBSERVER + 5, a -> CallResult.of(
                o.get().getMapData(a.readBeamable(MapObjectbaseData.class), a.readInt(), a.readInt()),
                (ret, w) -> w.writeBeamable(ret, (ew, e) -> ew.writeBeamable((Beamable) e)))));
        ops.add(ctx.injectReadOperation(OBSERVER + 6, a -> CallResult.of(
                o.get().getSetData(a.readBeamable(SetObjectbaseData.class), a.readInt(), a.readInt()),
                (ret, w) -> w.writeBeamable(ret, (ew, e) -> ew.writeBeamable((Beamable) e)))));
        return promiseOfAll(ops);
    }
}
