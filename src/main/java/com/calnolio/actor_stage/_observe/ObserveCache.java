/*
 * Shares observe promises per actor: a request with the same target address, operation id and
 * serialized arguments gets the existing promise instead of a new remote call. Promises are held
 * weakly by key, and a reference queue lets each lookup first drop entries whose promise was
 * collected. Promises report themselves to the live set through the add and remove callbacks,
 * which keeps them reachable while in use and lets close shut them all down. Creation must run in
 * the actor's own context.
 */
package com.calnolio.actor_stage._observe;

import com.calnolio.actor._stageintegration.ThreadUtil;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.binding.State;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage._observe.strategy.ObserveStrategy;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * To keep track of the observable promises created by an actor and not created multiple times.
 */
@EnhancedBySuperJava
public final class ObserveCache {

    private final Brain brain;
    // because we use weak references, we also need to put the observers into the live set. Otherwise, due to missing
    // strong references, they would be collected even if in use.
    private final ReferenceQueue<ClosableObservable<?>> staleRefs = new ReferenceQueue<>();
    /**
     * Each key maps to a weak reference; keysByRef is the reverse map, needed because a polled
     * reference alone does not tell which key it belonged to.
     */
    private final Map<ObserveKey, WeakReference<ClosableObservable<?>>> observersByKey = new HashMap<>();
    private final Map<Reference<?>, ObserveKey> keysByRef = new HashMap<>();
    private final Set<ClosableObservable<?>> live = ConcurrentHashMap.newKeySet();

    public ObserveCache(Brain brain) {
        this.brain = brain;
    }

    @NotNull
    public synchronized <R extends RCollection, W, I, X extends ChangeEventReplication,
            C extends ChangeEvent<?, X>> ObservePromise<R> createOrGetObservable(
                            @NotNull ObserveCallParameters parameters,
                            @NotNull final ObserveStrategy<R, W, I, X, C> strategy, GenericReader<?>... readers) {
        // The context is checked before the maps are touched, and stale entries are cleared first
        // so the maps do not keep keys of collected promises.
        ThreadUtil.checkContext(brain.getActor());
        expungeStale();

        // The key includes the serialized arguments, so two calls whose arguments produce equal
        // bytes share one promise.
        final ObserveKey key = keyOf(parameters);
        final ObservePromise<R> stored = (ObservePromise<R>) lookup(key);
        if (stored != null) {
            return stored;
        }

        // A cache miss, or a stored promise in state UNSYNCHRONIZED, starts a new remote call
        // whose initial data is read by the strategy; registering it replaces the old entry for
        // this key.
        final Promise<I> created
                = brain.call(parameters.targetAddress, parameters.operationId,
                parameters.argsWriter, strategy::readInitialData);
        final ObservePromiseImpl<R, W, I, X, C> promise
                = new ObservePromiseImpl<>(created, key, strategy, live::add, live::remove, readers);

        register(key, promise);
        return promise;
    }

    public Promise<Void> close() {
        if (live.isEmpty()) {
            // With nothing live there is nothing to wait for, so a promise of null is returned at
            // once.
            return Promise.of(null);
        } else {
            final IListBuilder<Promise<Void>> builder = IListBuilder.of();
            // Closes each live observable and combines all their close promises into one void
            // promise.
            for (ClosableObservable<?> observable : live) {
                builder.inject(observable.close());
            }
            return Promise.ofAll(builder.build()).asVoid();
        }
    }

    @NotNull
    private static ObserveKey keyOf(@NotNull ObserveCallParameters parameters) {
        return new ObserveKey(parameters.targetAddress, parameters.operationId,
                serializeArgs(parameters.argsWriter));
    }

    @NotNull
    private static IByteList serializeArgs(IoConsumer<ArgsWriter> argsWriter) {
        try {
            return IoUtil.toBytes(argsWriter);
        } catch (IOException e) {
            // An IOException while writing the arguments is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private void register(@NotNull ObserveKey key, @NotNull ClosableObservable<?> promise) {
        final WeakReference<ClosableObservable<?>>
                reference = new WeakReference<ClosableObservable<?>>(promise, staleRefs);
        observersByKey.put(key, reference);
        keysByRef.put(reference, key);
    }

    @Nullable
    private ObservePromise<?> lookup(@NotNull ObserveKey key) {
        final WeakReference<ClosableObservable<?>> reference = observersByKey.get(key);
        if (reference == null) {
            return null;
        } else {
            final ClosableObservable<?> observable = reference.get();
            // A collected promise, or one in state UNSYNCHRONIZED, counts as absent, so the caller
            // creates a fresh one.
            return observable == null ? null : observable.state() == State.UNSYNCHRONIZED ? null : observable;
        }
    }

    private void expungeStale() {
        Reference<?> reference;
        while ((reference = staleRefs.poll()) != null) {
            final ObserveKey key = keysByRef.remove(reference);
            // A key that was registered again since maps to the newer reference, which stays.
            observersByKey.remove(key, reference);
        }
    }

    @EnhancedBySuperJava
    interface ClosableObservable<T extends RCollection> extends ObservePromise<T> {

        Promise<Void> close();

    }
}
