/*
 * Same shape as BasicRequest but a separate type, so the two kinds of request can be told apart by
 * class. The SourceInfo and encoded IByteList are stored as passed and exposed unchanged.
 */
package com.calnolio.actor_stage._communication.message;

import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying a downstream request with source information and encoded arguments.
 */
@EnhancedBySuperJava
public final class DownstreamRequest
{
	@NotNull
	private final SourceInfo sourceInfo;
	@NotNull
	private final IByteList arguments;

	public DownstreamRequest(
		@NotNull final SourceInfo sourceInfo,
		@NotNull final IByteList arguments)
	{ this.sourceInfo = sourceInfo; this.arguments = arguments; }

	@NotNull public SourceInfo sourceInfo() { return this.sourceInfo; }

	@NotNull public IByteList arguments() { return this.arguments; }
}
