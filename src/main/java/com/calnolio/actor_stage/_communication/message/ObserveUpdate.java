/*
 * Carries one encoded event and, unlike ObserveResponse, no revision; the event is non-null by
 * annotation and returned exactly as stored.
 */
package com.calnolio.actor_stage._communication.message;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying an observation update carrying an encoded event.
 */
@EnhancedBySuperJava
public final class ObserveUpdate
{
	@NotNull private final IByteList event;

	public ObserveUpdate(@NotNull final IByteList event) {
		this.event = event;
	}

	@NotNull public IByteList event() { return this.event; }
}
