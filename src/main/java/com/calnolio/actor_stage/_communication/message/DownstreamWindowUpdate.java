package com.calnolio.actor_stage._communication.message;

import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Class specifying a window update of the downstream channel.
 */
@EnhancedBySuperJava
public final class DownstreamWindowUpdate
{
	/**
	 * Amount by which the window changes. No range or sign is checked.
	 */
	private final int amount;

	public DownstreamWindowUpdate(final int amount) { this.amount = amount; }

	public int amount() { return this.amount; }
}
