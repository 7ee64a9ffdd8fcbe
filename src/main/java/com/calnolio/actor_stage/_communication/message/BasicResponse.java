package com.calnolio.actor_stage._communication.message;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying a basic response with a revision and an encoded return value.
 */
@EnhancedBySuperJava
public final class BasicResponse
{
	/**
	 * Revision sent alongside the return value. The return value stays encoded as bytes.
	 */
	private final long revision;

	@NotNull
	private final IByteList returnValue;

	public BasicResponse(final long revision, @NotNull final IByteList returnValue)
	{ this.revision = revision; this.returnValue = returnValue; }

	public long revision() { return this.revision; }

	@NotNull public IByteList returnValue() { return this.returnValue; }
}
