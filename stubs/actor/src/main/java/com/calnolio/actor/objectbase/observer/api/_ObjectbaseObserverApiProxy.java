// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.Beamable;

/**
 * Calls an {@link ObjectbaseObserverApi} of another actor. Must be used from inside an actor.
 */
@SuppressWarnings("unchecked")
final class _ObjectbaseObserverApiProxy extends AbstractActorApiProxy implements ObjectbaseObserverApi {
    private final String prefix;

    _ObjectbaseObserverApiProxy(ActorAddress address, String operationPrefix) {
        super(address);
        this.prefix = operationPrefix + "/";
    }

    @Override
    public Promise<IMap<Integer, AbstractAddressableObjectbaseData>> getRoots() {
        return call(prefix + 1, args -> { }, reader -> (IMap<Integer, AbstractAddressableObjectbaseData>) reader
                .readBeamable(IMap.class, r -> r.readInt(), r -> r.readBeamable(AbstractAddressableObjectbaseData.class)));
    }

    @Override
    public Promise<ObjectbaseData> getFieldData(DefaultObjectbaseData data, int fieldId) {
        return call(prefix + 2, args -> {
            args.writeBeamable(data);
            args.writeInt(fieldId);
        }, reader -> reader.readBeamable(ObjectbaseData.class));
    }

    @Override
    public Promise<Long> getCurrentRevisionID() {
        return call(prefix + 3, args -> { }, reader -> reader.readLong());
    }

    @Override
    public Promise<PartialList<ObjectbaseData>> getListData(ListObjectbaseData data, int start, int count) {
        return page(4, data, start, count, ObjectbaseData.class);
    }

    @Override
    public Promise<PartialList<ObjectbaseDataPair>> getMapData(MapObjectbaseData data, int start, int count) {
        return page(5, data, start, count, ObjectbaseDataPair.class);
    }

    @Override
    public Promise<PartialList<ObjectbaseData>> getSetData(SetObjectbaseData data, int start, int count) {
        return page(6, data, start, count, ObjectbaseData.class);
    }

    private <E extends Beamable> Promise<PartialList<E>> page(int command, AbstractAddressableObjectbaseData data,
            int start, int count, Class<E> elementClass) {
        final IoFunction<ReturnValueReader, PartialList<E>> reader =
                r -> (PartialList<E>) r.readBeamable(PartialList.class, e -> e.readBeamable(elementClass));
        return call(prefix + command, args -> {
            args.writeBeamable(data);
            args.writeInt(start);
            args.writeInt(count);
        }, reader);
    }
}
