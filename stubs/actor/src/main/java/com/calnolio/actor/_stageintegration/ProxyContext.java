// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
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
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.underthehood.GenericReader;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** What API proxies use to reach their target actor (implemented by the stage). */
public interface ProxyContext {
    ActorAddress getTargetAddress();

    /** Calls an operation of the target; a null reader reads nothing and gives null. */
    <T> Promise<T> call(String operationId, IoConsumer<ArgsWriter> argsWriter,
            @Nullable IoFunction<ReturnValueReader, T> returnValueReader);

    <T> AbortablePromise<T> callWorker(String operationId, IoConsumer<ArgsWriter> argsWriter,
            @Nullable IoFunction<ReturnValueReader, T> returnValueReader);

    <T> Promise<Void> onEvent(String eventId, Consumer<T> listener, IoFunction<EventValueReader, T> eventValueReader);

    Promise<Void> offEvent(String eventId, Consumer<?> listener);

    <V> ObservePromise<ROptional<V>> observeOptional(ObserveCallParameters parameters, GenericReader<V> valueReader);

    <V> ObservePromise<RObject<V>> observeObject(ObserveCallParameters parameters, GenericReader<V> valueReader);

    ObservePromise<RInt> observeInt(ObserveCallParameters parameters);

    ObservePromise<RLong> observeLong(ObserveCallParameters parameters);

    ObservePromise<RDouble> observeDouble(ObserveCallParameters parameters);

    ObservePromise<RBoolean> observeBoolean(ObserveCallParameters parameters);

    <V> ObservePromise<RTree<V>> observeTree(ObserveCallParameters parameters, GenericReader<V> valueReader);

    <V> ObservePromise<RList<V>> observeList(ObserveCallParameters parameters, GenericReader<V> valueReader);

    <K, V> ObservePromise<RMap<K, V>> observeMap(ObserveCallParameters parameters, GenericReader<K> keyReader,
            GenericReader<V> valueReader);

    <V> ObservePromise<RListSet<V>> observeListSet(ObserveCallParameters parameters, GenericReader<V> valueReader);

    <V> ObservePromise<RSet<V>> observeSet(ObserveCallParameters parameters, GenericReader<V> valueReader);

    <T> Promise<Void> upstream(String operationId, IoConsumer<ArgsWriter> argsWriter,
            IoBiConsumer<T, ReturnValueWriter> valueWriter, Publisher<T> publisher, Uuid streamId);

    <T> Publisher<T> createRemotePublisher(String operationId, IoConsumer<ArgsWriter> argsWriter,
            IoFunction<ReturnValueReader, T> valueReader);
}
