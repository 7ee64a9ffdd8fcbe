package com.calnolio.actor_stage._observe.strategy;

import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface defining how an observed {@link com.calnolio.base.collection.RCollection} is created, initialized and updated.
 *
 * <p>A collection differentiates between reading and writing access to elements.
 * If the <b>write access</b> class of the collection is <b>not identical</b> to the <b>read access</b> class,
 * this interface also defines the <b>initial write access</b> as well
 * as the mapping between both access modes.</p>
 *
 * <p>Additionally, the interface defines the reading of the <b>initial data replication</b> of type <b>(I)</b>,
 * the <b>restoration</b> of change events of type <b>(C)</b> from their replications of type <b>(X)</b>,
 * and the <b>application</b> of these change events to the <b>write-access object</b> <b>(W)</b>.</p>
 *
 * @param <R> the collection read access type
 * @param <W> the collection write access type
 * @param <I> the collection initial replication type
 * @param <X> the change event replication type
 * @param <C> the change event type
 */
@EnhancedBySuperJava
public interface ObserveStrategy<R extends RCollection, W, I, X extends ChangeEventReplication, C extends ChangeEvent<?,X>> {

    /**
     * Creates an empty write access collection object.
     *
     * @return an empty collection
     */
    @NotNull W createObject();

    /**
     * Reads the <b>initial data replication</b> from the given {@link ReturnValueReader}.
     *
     * @param reader the {@code ReturnValueReader} to read from
     * @return the <b>initial data replication</b>
     * @throws IOException if an {@link IOException} occurs during reading
     */
    @NotNull I readInitialData(@NotNull final ReturnValueReader reader) throws IOException;

    /**
     * Initializes the given empty write access collection with the initial data replication.
     *
     * @param initialData the <b>initial data replication</b> for initializing the object state
     * @param collection the empty write access collection
     */
    void initializeObject(@NotNull final I initialData, @NotNull final W collection);

    /**
     * Applies a continuous change event to the write access collection to update its state.
     *
     * @param event the change event for updating the object state
     * @param collection the write access collection
     */
    void applyEvent(@NotNull final C event, @NotNull final W collection);

    /**
     * Builds a <b>continuous restoration change event</b> from a change event replication.
     *
     * @param replication the replication
     * @param collection the write access collection to build the restoration on (for context)
     *
     * @return a {@code C} object representing the change event
     */
    @NotNull C restoreEvent(@NotNull final X replication, @NotNull final W collection);

    /**
     * Returns the <b>read access</b> view of the write access collection.
     *
     * @param collection the write access collection that implements the read access collection
     *
     * @return a {@code R} object representing the read access collection, or {@code null} if there is none
     */
    @Nullable R getObservable(@NotNull final W collection);
}
