/*
 * Pairs request data with an optional channel address. Both fields are final and set only by the
 * constructor. A null address is accepted, and nothing here checks which endpoint the address
 * belongs to or what type the RequestData carries.
 */
package com.calnolio.actor_stage._communication.local.message;

import com.calnolio.actor_stage._communication.local.RequestData;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Wrapper for messages of requests being sent between different endpoints. */
@EnhancedBySuperJava
public final class RequestMessage
{
	@Nullable
	private final ChannelAddress channelAddress;

	@NotNull
	private final RequestData<?> data;

	public RequestMessage(
		@Nullable final ChannelAddress channelAddress,
		@NotNull final RequestData<?> data
	) {
		this.channelAddress = channelAddress; this.data = data;
	}

	@Nullable public ChannelAddress channelAddress() { return this.channelAddress; }

	@NotNull public RequestData<?> data() { return this.data; }
}
