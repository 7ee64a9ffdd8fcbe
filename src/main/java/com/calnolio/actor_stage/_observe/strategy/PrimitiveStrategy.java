/*
 * Provides one generic strategy for single primitive values, with one preset each for int, long,
 * double and boolean. The constructor is private, so these four constants are the only instances.
 * Each preset bundles a factory for the default-valued write object, the replication class to
 * read, and method references that apply and restore events. The interface methods simply delegate
 * to these. Because the initial data and change events share the replication type X,
 * initialization is restore-then-apply as in the collection strategies.
 */
package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.solo.BooleanChangeEvent;
import com.calnolio.base.collection.solo.BooleanChangeEventReplication;
import com.calnolio.base.collection.solo.DoubleChangeEvent;
import com.calnolio.base.collection.solo.DoubleChangeEventReplication;
import com.calnolio.base.collection.solo.IntChangeEvent;
import com.calnolio.base.collection.solo.IntChangeEventReplication;
import com.calnolio.base.collection.solo.LongChangeEvent;
import com.calnolio.base.collection.solo.LongChangeEventReplication;
import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.WBoolean;
import com.calnolio.base.collection.solo.WDouble;
import com.calnolio.base.collection.solo.WInt;
import com.calnolio.base.collection.solo.WLong;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * W extends R is what lets getObservable return the write object unchanged as the read view.
 */
@EnhancedBySuperJava
public final class PrimitiveStrategy<
        R extends RCollection,
        W extends R,
        X extends ChangeEventReplication,
        C extends ChangeEvent<?,X>> implements ObserveStrategy<R, W, X, X, C> {

    /**
     * Starts at 0. WInt::apply is used as (w, e) -> w.apply(e), and
     * IntChangeEventReplication::restore as (x, w) -> x.restore(w).
     */
    public static final PrimitiveStrategy<RInt, WInt, IntChangeEventReplication, IntChangeEvent> INT =
        new PrimitiveStrategy<>(
                () -> WInt.of(0),
                IntChangeEventReplication.class,
                WInt::apply,
                IntChangeEventReplication::restore);

    public static final PrimitiveStrategy<RLong, WLong, LongChangeEventReplication, LongChangeEvent> LONG =
        new PrimitiveStrategy<>(
                () -> WLong.of(0L),
                LongChangeEventReplication.class,
                WLong::apply,
                LongChangeEventReplication::restore);

    public static final PrimitiveStrategy<RDouble, WDouble, DoubleChangeEventReplication, DoubleChangeEvent> DOUBLE =
        new PrimitiveStrategy<>(
                () -> WDouble.of(0.),
                DoubleChangeEventReplication.class,
                WDouble::apply,
                DoubleChangeEventReplication::restore);

    /**
     * Starts at false, so a fresh observed boolean reads false until the initial replication is
     * applied.
     */
    public static final PrimitiveStrategy<RBoolean, WBoolean, BooleanChangeEventReplication, BooleanChangeEvent> BOOLEAN =
        new PrimitiveStrategy<>(
                () -> WBoolean.of(false),
                BooleanChangeEventReplication.class,
                WBoolean::apply,
                BooleanChangeEventReplication::restore);

    /**
     * Called once per createObject, so each observer gets its own write object.
     */
    private final Supplier<W> objectFactory;
    /**
     * Concrete replication class passed to readBeamable; primitives need no element reader, so
     * only the class is supplied.
     */
    private final Class<X> replicationType;
    /**
     * Takes the collection first and the event second, the reverse of applyEvent's parameter
     * order, which is why applyEvent swaps them.
     */
    private final BiConsumer<W,C> eventApplier;
    /**
     * Takes the replication first and the collection second, matching restoreEvent's parameters.
     */
    private final BiFunction<X,W,C> eventRestorer;

    private PrimitiveStrategy(@NotNull Supplier<W> objectFactory,
                              @NotNull Class<X> replicationType,
                              @NotNull BiConsumer<W,C> eventApplier,
                              @NotNull BiFunction<X,W,C> eventRestorer) {
        this.objectFactory = objectFactory;
        this.replicationType = replicationType;
        this.eventApplier = eventApplier;
        this.eventRestorer = eventRestorer;
    }

    @NotNull
    @Override
    public W createObject() {
        return objectFactory.get();
    }

    @NotNull
    @Override
    public X readInitialData(@NotNull final ReturnValueReader reader) throws IOException {
        return reader.readBeamable(replicationType);
    }

    @Override
    public void initializeObject(@NotNull final X replication, @NotNull final W collection) {
        // The initial snapshot is restored against the default-valued object (for example a WInt
        // at 0), and the resulting event is then applied to it.
        applyEvent(restoreEvent(replication, collection), collection);
    }

    @Override
    public void applyEvent(@NotNull final C event, @NotNull final W collection) {
        eventApplier.accept(collection, event);
    }

    @NotNull
    @Override
    public C restoreEvent(@NotNull final X replication, @NotNull final W collection) {
        return eventRestorer.apply(replication, collection);
    }

    @NotNull
    @Override
    public R getObservable(@NotNull W collection) {
        return collection;
    }
}
