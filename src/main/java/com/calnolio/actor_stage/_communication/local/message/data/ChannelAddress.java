/*
 * Names a channel by an endpoint Uuid and a numeric id. LocalChannelManager accepts only addresses
 * whose Uuid is its own, and keys listeners by the id. Both fields are final.
 */
package com.calnolio.actor_stage._communication.local.message.data;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ChannelAddress
{
	@NotNull
	private final Uuid endpoint;

	private final long channelId;

	public ChannelAddress(
		@NotNull final Uuid endpoint, final long channelId
	) {
		this.endpoint = endpoint;
		this.channelId = channelId;
	}

	public @NotNull Uuid endpoint() { return this.endpoint; }

	public long channelId() { return this.channelId; }
}
