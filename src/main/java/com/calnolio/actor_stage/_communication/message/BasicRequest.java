/*
 * Both references are stored exactly as passed, without decoding or copying, and are final, so
 * sourceInfo() and arguments() always return the objects given to the constructor.
 */
package com.calnolio.actor_stage._communication.message;

import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying a basic request with source information and encoded arguments.
 */
@EnhancedBySuperJava
public final class BasicRequest
{
	@NotNull
	private final SourceInfo sourceInfo;
	@NotNull
	private final IByteList arguments;

	public BasicRequest(
		@NotNull final SourceInfo sourceInfo,
		@NotNull final IByteList arguments)
	{ this.sourceInfo = sourceInfo; this.arguments = arguments; }

	@NotNull public SourceInfo sourceInfo() { return this.sourceInfo; }

	@NotNull public IByteList arguments() { return this.arguments; }
}
