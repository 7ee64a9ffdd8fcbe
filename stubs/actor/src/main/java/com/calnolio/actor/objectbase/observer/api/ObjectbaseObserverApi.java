// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.base.collection.map.IMap;

/**
 * Looks into the objectbase of an objectbase actor. Every objectbase actor answers it below the
 * operation prefix "779,4891/4711" (command n as "779,4891/4711/n"), inside a read transaction.
 */
public interface ObjectbaseObserverApi {

    /** A proxy that calls the actor at target, with operation ids "&lt;operationPrefix&gt;/&lt;command&gt;". */
    static ObjectbaseObserverApi of(ActorAddress target, String operationPrefix) {
        return new _ObjectbaseObserverApiProxy(target, operationPrefix);
    }

    @Command(1)
    Promise<IMap<Integer, AbstractAddressableObjectbaseData>> getRoots();

    @Command(2)
    Promise<ObjectbaseData> getFieldData(DefaultObjectbaseData data, int fieldId);

    @Command(3)
    Promise<Long> getCurrentRevisionID();

    @Command(4)
    Promise<PartialList<ObjectbaseData>> getListData(ListObjectbaseData data, int start, int count);

    @Command(5)
    Promise<PartialList<ObjectbaseDataPair>> getMapData(MapObjectbaseData data, int start, int count);

    @Command(6)
    Promise<PartialList<ObjectbaseData>> getSetData(SetObjectbaseData data, int start, int count);
}
