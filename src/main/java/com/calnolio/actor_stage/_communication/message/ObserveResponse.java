package com.calnolio.actor_stage._communication.message;

import com.calnolio.actor.underthehood.writer.EventValueWriter;
import com.calnolio.actor_stage._observe.ObserveAcknowledgeReplication;
import com.calnolio.actor_stage._observe.ObserveServer;
import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying a response to starting up observation of a collection.
 */
@EnhancedBySuperJava
public final class ObserveResponse
{
	/**
	 * Stored exactly as passed to of. It is separate from the revision encoded inside the initial
	 * event.
	 */
	private final long revision;

	@NotNull
	private final IByteList initialEvent;

	/**
	 * Creates a response message containing an {@link ObserveAcknowledgeReplication} event if the
	 * collection revision equals the provided known revision, or otherwise the replicate of the
	 * event created by the provided function.
	 *
	 * @param collection The collection to observe
	 * @param revision   The revision stored in the response
	 * @param knownRevision The collection revision as it is known by the observer
	 * @param replicate  A function that creates the event from the collection and knownRevision.
	 * @param eventWriter Writer used to encode the replicated event.
	 *
	 * @param <T> The collection type being observed
	 * @param <E> The ChangeEvent type being observed
	 * @return A new ObserveResponse object
	 */
	@NotNull
	public static <T extends RCollection, E extends ChangeEvent<T, ?>>
	ObserveResponse of(
		@NotNull final T collection,
		final long revision,
		final int knownRevision,
		@NotNull final BiFunction<T, Integer, E> replicate,
		@NotNull final IoBiConsumer<Object, EventValueWriter> eventWriter
	) {
		// When the observer is already up to date, only an acknowledgement carrying the current
		// revision is sent. Neither replicate nor eventWriter is used in that case.
		if (knownRevision == collection.revision()) {
			// The acknowledgement is encoded with its own writer lambda, not with the caller's
			// eventWriter.
			return new ObserveResponse(
				revision, ObserveServer.eventToBytes(
					new ObserveAcknowledgeReplication(collection.revision()),
					(o, writer) -> writer.writeBeamable((ObserveAcknowledgeReplication)o)
				)
			);
		} else {
			// Otherwise, the event is built from the collection and the observer's known revision.
			// Its replicate() result is encoded with eventWriter.
			return new ObserveResponse(
				revision, ObserveServer.eventToBytes(
					replicate.apply(collection, knownRevision).replicate(), eventWriter));
		}
	}

	public ObserveResponse(
		final long revision,
		@NotNull final IByteList initialEvent)
	{ this.revision = revision; this.initialEvent = initialEvent; }

	public long revision() { return this.revision; }

	@NotNull public IByteList initialEvent() { return this.initialEvent; }
}
