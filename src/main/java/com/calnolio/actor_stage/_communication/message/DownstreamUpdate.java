/*
 * content is nullable, so an update may carry no bytes at all; the stored reference is returned
 * unchanged by content().
 */
package com.calnolio.actor_stage._communication.message;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.Nullable;

/**
 * Class specifying a downstream update with optional encoded content.
 */
@EnhancedBySuperJava
public final class DownstreamUpdate
{
	@Nullable private final IByteList content;

	public DownstreamUpdate(@Nullable final IByteList content) {
		this.content = content;
	}

	@Nullable public IByteList content() { return this.content; }
}
