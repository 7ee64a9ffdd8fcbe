/*
 * Holds an optional channel address, a response message and a Failure, each of which may be null.
 * The constructor stores any combination, including both message and failure or neither, and
 * performs no checks. All three fields are final, so a response never changes after construction.
 */
package com.calnolio.actor_stage._communication.local.message;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

/** Wrapper for messages of responses being sent between different endpoints. */
@EnhancedBySuperJava
public final class ResponseMessage
{
	@Nullable
	private final ChannelAddress channelAddress;
	@Nullable
	private final Object message;
	@Nullable
	private final Failure failure;

	public ResponseMessage(
		@Nullable final ChannelAddress channelAddress,
		@Nullable final Object message,
		@Nullable final Failure failure
	) {
		this.channelAddress = channelAddress; this.message = message; this.failure = failure;
	}

	@Nullable public ChannelAddress channelAddress() { return this.channelAddress; }

	@Nullable public Object message() { return this.message; }

	@Nullable public Failure failure() { return this.failure; }
}
