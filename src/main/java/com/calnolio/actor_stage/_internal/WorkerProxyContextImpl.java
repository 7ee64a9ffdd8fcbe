/*
 * Runs the proxy's plain calls on a short-lived worker actor instead of on a fixed target.
 * callWorker asks the stage controller to start a worker, sends the call to it, and stops the
 * worker once the call settles. While the call runs, the calling actor's brain keeps the worker's
 * address promise in pendingWorkers under a random id, so that abortBrainWorker can look up the
 * worker and ask the controller to abort it. Every event, observe and stream method throws
 * UnsupportedOperationException from unsupportedAnnotationError, so workers carry request and
 * response calls only.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ProxyContext;
import com.calnolio.actor.annotation.Downstream;
import com.calnolio.actor.annotation.Observe;
import com.calnolio.actor.annotation.OffEvent;
import com.calnolio.actor.annotation.OnEvent;
import com.calnolio.actor.annotation.Upstream;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async._stageintegration.SimpleAbortablePromise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.actor.worker.WorkerConfiguration;
import com.calnolio.actor_stage._systemactors.InternalStageControllerApi;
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
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.lang.annotation.Annotation;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class WorkerProxyContextImpl implements ProxyContext {
  /**
   * Class of the proxied actor; each call passes it through enhanceWorkerClassId to choose what
   * kind of worker to start.
   */
  @NotNull private final ClassId classId;
  /**
   * Supplies the stage controller address and rewrites the worker class id and the worker address
   * before they are used.
   */
  @NotNull private final WorkerConfiguration workerConfiguration;

  WorkerProxyContextImpl(@NotNull ClassId classId,
      @NotNull WorkerConfiguration workerConfiguration) {
    this.classId = classId;
    this.workerConfiguration = workerConfiguration;
  }

  @NotNull
  @Override
  public ActorAddress getTargetAddress() {
    // Every instance reports the same fixed address, whatever worker ends up serving the call; the
    // real target is picked anew inside each callWorker.
    return ActorAddress.of(0);
  }

  @NotNull
  @Override
  public <T> Promise<T> call(@NotNull final String methodName,
      @NotNull final IoConsumer<ArgsWriter> argsWriter,
      @Nullable final IoFunction<ReturnValueReader, T> returnValueReader) {

    // Plain calls take the worker path, so they are abortable and stop their worker when done
    // too.
    return callWorker(methodName, argsWriter, returnValueReader);
  }

  @NotNull
  @Override
  public <T> AbortablePromise<T> callWorker(@NotNull final String methodName,
      @NotNull final IoConsumer<ArgsWriter> argsWriter,
      @Nullable final IoFunction<ReturnValueReader, T> returnValueReader) {

    // Bookkeeping lives in the brain of the actor that makes the call, not in a worker, so
    // pendingWorkers is the caller's own map.
    final Brain brain = ActorAccess.context(ExecutionContext.currentActor());
    final Uuid id = Uuid.ofRandom();
    final PendingPromise<ActorAddress> addressPromise = Promise.pending();
    addressPromise.save();
    // The entry is registered before any worker exists, so an abort that arrives while the worker
    // is still starting finds the promise and waits on it.
    brain.pendingWorkers.inject(id, addressPromise);
    // No stage controller or no started worker: no worker to clean up. Failing the address
    // promise makes an abort already waiting on it fail rather than wait forever.
    final Function<Failure, Promise<ActorAddress>> noWorker = f -> {
      brain.pendingWorkers.extract(id);
      addressPromise.fail(f);
      return Promise.failed(f);
    };
    // The chain runs in this order: get the controller address, start a worker, resolve the
    // address promise, call the worker, then stop it. A failure in either of the first two steps
    // goes through noWorker, so the call body is never reached.
    final Promise<T> workerCall = workerConfiguration.stageControllerAddress()
        .catchThenAwait(noWorker).thenAwait(stageCtrl -> InternalStageControllerApi.of(stageCtrl)
            .startWorker(workerConfiguration.enhanceWorkerClassId(classId)).catchThenAwait(noWorker)
            .thenAwait(worker -> {
              // Resolving here releases any abortBrainWorker already waiting, which can then ask
              // the controller to abort this worker.
              addressPromise.ok(worker);
              return brain.call(workerConfiguration.enhanceWorkerAddress(worker), methodName, argsWriter,
                  returnValueReader).catchThenAwait(f -> {
                    // A SHUTDOWN failure leaves the pendingWorkers entry in place, so
                    // abortBrainWorker can still find the worker's address; any other failure
                    // removes the entry.
                    if (f.reason() != Failure.BasicReason.SHUTDOWN) {
                      brain.pendingWorkers.extract(id);
                    }
                    return Promise.failed(f);
                  }).thenMap(res -> {
                    brain.pendingWorkers.extract(id); // call finished, forget the worker
                    return res;
                  }).always(() -> InternalStageControllerApi.of(stageCtrl).stopWorker(worker));
            }));

    // Runs before the abortable promise aborts, so the worker is told to abort before the caller
    // sees the abort.
    Supplier<Promise<Void>> beforeAbort = () -> abortBrainWorker(brain, id);

    final SimpleAbortablePromise<T> abortablePromise = SimpleAbortablePromise
        .create(brain.getActor(), workerCall, beforeAbort);
    // Registering with the actor ties the promise to the caller's abortable promises, so the actor
    // can abort it later.
    ActorAccess.registerAbortablePromise(brain.getActor(), abortablePromise);
    return abortablePromise;
  }

  @NotNull
  @Override
  public <T> Promise<Void> onEvent(@NotNull final String eventName, @NotNull final Consumer<T> listener,
      @NotNull final IoFunction<EventValueReader, T> eventValueReader) {
    // These methods throw straight away instead of returning a failed promise, so the proxy call
    // itself raises the error.
    throw unsupportedAnnotationError(OnEvent.class);
  }

  @NotNull
  @Override
  public Promise<Void> offEvent(@NotNull final String eventName, @NotNull final Consumer<?> listener) {
    throw unsupportedAnnotationError(OffEvent.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<ROptional<V>> observeOptional(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<RObject<V>> observeObject(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public ObservePromise<RInt> observeInt(@NotNull final ObserveCallParameters parameters) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public ObservePromise<RLong> observeLong(@NotNull final ObserveCallParameters parameters) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public ObservePromise<RDouble> observeDouble(@NotNull final ObserveCallParameters parameters) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public ObservePromise<RBoolean> observeBoolean(@NotNull final ObserveCallParameters parameters) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<RTree<V>> observeTree(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<RList<V>> observeList(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <K, V> ObservePromise<RMap<K, V>> observeMap(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<K> keyReader, @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<RListSet<V>> observeListSet(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <V> ObservePromise<RSet<V>> observeSet(@NotNull final ObserveCallParameters parameters,
      @NotNull final GenericReader<V> valueReader) {
    throw unsupportedAnnotationError(Observe.class);
  }

  @NotNull
  @Override
  public <T> Promise<Void> upstream(@NotNull final String methodName,
      @NotNull final IoConsumer<ArgsWriter> argsWriter,
      @NotNull IoBiConsumer<T, ReturnValueWriter> returnValueWriter, @NotNull Publisher<T> publisher,
      @NotNull Uuid publisherId) {
    throw unsupportedAnnotationError(Upstream.class);
  }

  @NotNull
  @Override
  public <T> Publisher<T> createRemotePublisher(@NotNull final String methodName,
      @NotNull final IoConsumer<ArgsWriter> argsWriter,
      @NotNull IoFunction<ReturnValueReader, T> eventDataReader) {
    throw unsupportedAnnotationError(Downstream.class);
  }

  @NotNull
  private Promise<Void> abortBrainWorker(Brain brain, Uuid id) {
    // The entry is also missing once a call has finished successfully, because the success path
    // removes it.
    final Promise<ActorAddress> addressPromise = brain.pendingWorkers.getOrNull(id);
    if (addressPromise == null) {
      // startWorker was not called or it failed
      return Promise.okVoid();
    } else {
      // If the worker never started, noWorker has already failed this promise, so the abort fails
      // with the same failure instead of waiting.
      return addressPromise
          .thenAwait(worker -> workerConfiguration.stageControllerAddress()
              .thenAwait(stageCtrl -> InternalStageControllerApi.of(stageCtrl).abortWorker(worker)));
    }
  }

  @NotNull
  private static UnsupportedOperationException unsupportedAnnotationError(
      @NotNull final Class<? extends Annotation> annotation) {
    // For example, Observe.class gives "Methods annotated with @Observe are not supported for
    // workers".
    return new UnsupportedOperationException(
        "Methods annotated with @" + annotation.getSimpleName() + " are not supported for workers");
  }
}
