// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.listset.RListSet;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.collection.solo.ROptional;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.scotty.underthehood.GenericWriter;

import java.util.function.Function;

/**
 * Where an actor registers the operations of its API (Actor.loadOperations); implemented by the
 * stage. Each promise completes once the operation is registered. Observe operations answer a
 * plain call with the current state and an observe request with a channel of changes; the writers
 * write the elements (maps: keys and values; objects and optionals: the value).
 */
public interface ActorApiContext {
    <T> Promise<Void> injectOperation(String operationId, IoFunction<ArgsReader, CallResult<T>> call);

    <E> Promise<Void> injectObserveSetOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RSet<E>>> operation, GenericWriter<E> elementWriter);

    <E> Promise<Void> injectObserveListOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RList<E>>> operation, GenericWriter<E> elementWriter);

    <E> Promise<Void> injectObserveListSetOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RListSet<E>>> operation, GenericWriter<E> elementWriter);

    <K, V> Promise<Void> injectObserveMapOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RMap<K, V>>> operation, GenericWriter<K> keyWriter,
            GenericWriter<V> valueWriter);

    <E> Promise<Void> injectObserveTreeOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RTree<E>>> operation, GenericWriter<E> elementWriter);

    <E> Promise<Void> injectObserveObjectOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RObject<E>>> operation, GenericWriter<E> valueWriter);

    <E> Promise<Void> injectObserveOptionalOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<ROptional<E>>> operation, GenericWriter<E> valueWriter);

    Promise<Void> injectObserveIntOperation(String operationId, IoFunction<ArgsReader, ObservePromise<RInt>> operation);

    Promise<Void> injectObserveLongOperation(String operationId, IoFunction<ArgsReader, ObservePromise<RLong>> operation);

    Promise<Void> injectObserveDoubleOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RDouble>> operation);

    Promise<Void> injectObserveBooleanOperation(String operationId,
            IoFunction<ArgsReader, ObservePromise<RBoolean>> operation);

    /**
     * Serves a stream the caller pulls (proxy: ProxyContext.createRemotePublisher): the operation
     * reads its args and returns the publisher; each item is written with the value writer.
     */
    <T> Promise<Void> injectDownstreamOperation(String operationId, IoFunction<ArgsReader, Publisher<T>> operation,
            IoBiConsumer<T, ReturnValueWriter> valueWriter);

    /**
     * Serves a stream the caller pushes (proxy: ProxyContext.upstream, whose args start with the
     * stream's Uuid, then the method's own). The operation reads its own args and gets the
     * publisher of the caller's items (read with the value reader); the call completes as the
     * returned promise does.
     */
    <T> Promise<Void> injectUpstreamOperation(String operationId,
            IoFunction<ArgsReader, Function<Publisher<T>, Promise<?>>> operation,
            IoFunction<ReturnValueReader, T> valueReader);
}
