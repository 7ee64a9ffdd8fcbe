// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.underthehood.GenericWriter;

/**
 * Where an actor registers the operations of its API (Actor.loadOperations); implemented by the
 * stage. Each promise completes once the operation is registered.
 */
public interface ActorApiContext {
    <T> Promise<Void> injectOperation(String operationId, IoFunction<ArgsReader, CallResult<T>> call);

    <E> Promise<Void> injectObserveSetOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RSet<E>>> operation, GenericWriter<E> elementWriter);

    <E> Promise<Void> injectObserveListOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RList<E>>> operation, GenericWriter<E> elementWriter);

    Promise<Void> injectObserveLongOperation(String operationId, IoFunction<ArgsReader, ObservePromise<RLong>> operation);

    Promise<Void> injectObserveDoubleOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RDouble>> operation);
}
