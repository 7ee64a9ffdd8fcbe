/*
 * Carries a channel id and a possibly null payload. LocalChannelManager sends it to an endpoint's
 * direct topic and uses the id to pick the receiving listener. Both fields are final.
 */
package com.calnolio.actor_stage._communication.local.message;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

/** Wrapper for messages sent directly between local channels. */
@EnhancedBySuperJava
public final class DirectMessage
{
	private final long channelId;
	@Nullable
	private final Object payload;

	public DirectMessage(final long channelId, @Nullable final Object payload) {
		this.channelId = channelId;
		this.payload = payload;
	}

	public long channelId() { return this.channelId; }

	@Nullable
	public Object payload() { return this.payload; }
}
