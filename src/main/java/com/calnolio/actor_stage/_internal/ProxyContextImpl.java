/*
 * A client-side proxy context bound to one target actor address. Each remote call, event
 * subscription, observation and upstream stream requested through the ProxyContext interface is
 * forwarded to the Brain of whichever actor is running at that moment, with the fixed target
 * address added. The Brain is looked up again on every call, so the instance keeps no actor state
 * and one proxy can serve any calling actor. Observations go through that Brain's observe cache,
 * using a strategy chosen for the value's shape. Upstream streaming pairs a temporary request
 * listener with the method call.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ProxyContext;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor_stage._communication.local.LocalEndpoint;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._observe.strategy.ListSetStrategy;
import com.calnolio.actor_stage._observe.strategy.ListStrategy;
import com.calnolio.actor_stage._observe.strategy.MapStrategy;
import com.calnolio.actor_stage._observe.strategy.ObjectStrategy;
import com.calnolio.actor_stage._observe.strategy.OptionalStrategy;
import com.calnolio.actor_stage._observe.strategy.PrimitiveStrategy;
import com.calnolio.actor_stage._observe.strategy.SetStrategy;
import com.calnolio.actor_stage._observe.strategy.TreeStrategy;
import com.calnolio.actor_stage._stream.DownstreamClient;
import com.calnolio.actor_stage._stream.DownstreamServer;
import com.calnolio.actor_stage._stream.UpstreamUtil;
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
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ProxyContextImpl implements ProxyContext {

  /**
   * The target of every call, set once at construction.
   */
  @NotNull
  private final ActorAddress address;

  /**
   * Package-private, so instances come from inside this package, for example from
   * StageAccessImpl.createProxy.
   */
  ProxyContextImpl(@NotNull ActorAddress address) {
    this.address = address;
  }

  // brain of the actor that is currently executing
  @NotNull
  private static Brain brain() {
    // Assumes the current actor's context is always a Brain.
    return ActorAccess.context(ExecutionContext.currentActor());
  }

  @Override
  @NotNull
  public ActorAddress getTargetAddress() {
    return address;
  }

  @Override
  @NotNull
  public <T> Promise<T> call(@NotNull String operationId, @NotNull IoConsumer<ArgsWriter> argsWriter,
      @Nullable IoFunction<ReturnValueReader, @Nullable T> returnValueReader) {
    // Adds the fixed target address and passes the return reader through unchanged, including
    // null; upstream relies on this for its Void call.
    return brain().call(address, operationId, argsWriter, returnValueReader);
  }

  @Override
  @NotNull
  public <T> AbortablePromise<T> callWorker(@NotNull String operationId, @NotNull IoConsumer<ArgsWriter> argsWriter,
      @Nullable IoFunction<ReturnValueReader, @Nullable T> returnValueReader) {
    // An actor proxy refuses every worker call; the stage access factory builds worker proxies as
    // WorkerProxyContextImpl instead.
    throw new UnsupportedOperationException("callWorker(...) only supported for workers");
  }

  @Override
  @NotNull
  public <T> Promise<Void> onEvent(@NotNull String eventId, @NotNull Consumer<T> listener,
      @NotNull IoFunction<EventValueReader, @Nullable T> eventValueReader) {
    // The calling actor's director handles the subscription, keyed by target address and event id.
    // offEvent identifies the subscription by the listener object, so callers keep the reference
    // they registered.
    return brain().director().getCommunication().onEvent(address, eventId, listener, eventValueReader);
  }

  @Override
  @NotNull
  public Promise<Void> offEvent(@NotNull String eventId, @NotNull Consumer<?> listener) {
    return brain().director().getCommunication().offEvent(address, eventId, listener);
  }

  @Override
  @NotNull
  public <V> ObservePromise<ROptional<V>> observeOptional(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    // Each reference-type observation builds a fresh strategy for its value shape and also passes
    // the reader to the cache next to it.
    return brain().observeCache().createOrGetObservable(parameters, new OptionalStrategy<>(valueReader), valueReader);
  }

  @Override
  @NotNull
  public <V> ObservePromise<RObject<V>> observeObject(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    return brain().observeCache().createOrGetObservable(parameters, new ObjectStrategy<>(valueReader), valueReader);
  }

  @Override
  @NotNull
  public ObservePromise<RInt> observeInt(@NotNull ObserveCallParameters parameters) {
    // Primitive shapes use shared strategy constants and pass no reader to the cache.
    return brain().observeCache().createOrGetObservable(parameters, PrimitiveStrategy.INT);
  }

  @Override
  @NotNull
  public ObservePromise<RLong> observeLong(@NotNull ObserveCallParameters parameters) {
    return brain().observeCache().createOrGetObservable(parameters, PrimitiveStrategy.LONG);
  }

  @Override
  @NotNull
  public ObservePromise<RDouble> observeDouble(@NotNull ObserveCallParameters parameters) {
    return brain().observeCache().createOrGetObservable(parameters, PrimitiveStrategy.DOUBLE);
  }

  @Override
  @NotNull
  public ObservePromise<RBoolean> observeBoolean(@NotNull ObserveCallParameters parameters) {
    return brain().observeCache().createOrGetObservable(parameters, PrimitiveStrategy.BOOLEAN);
  }

  @Override
  @NotNull
  public <V> ObservePromise<RTree<V>> observeTree(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    return brain().observeCache().createOrGetObservable(parameters, new TreeStrategy<>(valueReader), valueReader);
  }

  @Override
  @NotNull
  public <V> ObservePromise<RList<V>> observeList(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    return brain().observeCache().createOrGetObservable(parameters, new ListStrategy<>(valueReader), valueReader);
  }

  @Override
  @NotNull
  public <K, V> ObservePromise<RMap<K, V>> observeMap(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<K> keyReader, @NotNull GenericReader<V> valueReader) {
    // Maps are the only shape that passes two readers, the key reader before the value reader,
    // matching the MapStrategy constructor order.
    return brain().observeCache().createOrGetObservable(parameters, new MapStrategy<>(keyReader, valueReader), keyReader,
        valueReader);
  }

  @Override
  @NotNull
  public <V> ObservePromise<RListSet<V>> observeListSet(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    return brain().observeCache().createOrGetObservable(parameters, new ListSetStrategy<>(valueReader), valueReader);
  }

  @Override
  @NotNull
  public <V> ObservePromise<RSet<V>> observeSet(@NotNull ObserveCallParameters parameters,
      @NotNull GenericReader<V> valueReader) {
    return brain().observeCache().createOrGetObservable(parameters, new SetStrategy<>(valueReader), valueReader);
  }

  @NotNull
  @Override
  public <T> Promise<Void> upstream(@NotNull String methodOperationId, @NotNull IoConsumer<ArgsWriter> argsWriter,
      @NotNull IoBiConsumer<T, ReturnValueWriter> valueWriter, @NotNull Publisher<T> publisher,
      @NotNull Uuid streamId) {
    // The Brain is fetched once, so the listener registration and the call both use the same
    // actor.
    Brain brain = brain();
    // Combines the stream id with the method id to form the operation id that the listener waits
    // on.
    String channelOperationId = UpstreamUtil.pseudoOperationId(streamId, methodOperationId);
    // Listens on the calling actor's own address, not the target's. It is registered before the
    // call is sent, so a downstream request from the target can be received as soon as the call
    // starts.
    LocalEndpoint.Registration registration = brain.endpoint()
        .listenForRequests(brain.getActor().actorAddress(), channelOperationId, originRequest -> {
          Request<DownstreamRequest> request = originRequest.castPayload(DownstreamRequest.class);
          // If the request carries no channel transmitter, the handler fails with a state error
          // before any value is taken from the publisher.
          Checks.checkStateNotNull(request.channelTransmitter());
          // Starts draining the publisher into a DownstreamServer built from this request and
          // valueWriter.
          publisher.collect(new DownstreamServer<>(request, valueWriter));
        });
    // The method call reads no return value. close is attached with always, so it runs whether the
    // call succeeds or fails, and the listener lives only as long as the call.
    return brain.<Void>call(address, methodOperationId, argsWriter, null).always(registration::close);
  }

  @NotNull
  @Override
  public <T> Publisher<T> createRemotePublisher(@NotNull String methodOperationId,
      @NotNull IoConsumer<ArgsWriter> argsWriter, @NotNull IoFunction<ReturnValueReader, T> valueReader) {
    // Nothing is sent here and no Brain is looked up; the returned publisher only holds the
    // address, operation id, argument writer and reader.
    return new DownstreamClient<>(address, methodOperationId, argsWriter, valueReader);
  }
}
