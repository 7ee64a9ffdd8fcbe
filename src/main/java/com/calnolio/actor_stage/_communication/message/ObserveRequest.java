/*
 * knownRevision is the revision the observer already holds. ObserveResponse.of compares it with
 * the collection's revision: a value of 5 against a collection at 5 yields an acknowledgement,
 * while against 7 it yields a replicate built from 5.
 */
package com.calnolio.actor_stage._communication.message;

import com.calnolio.actor_stage._communication.message.data.SourceInfo;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Class specifying a request for starting up observation of a collection.
 */
@EnhancedBySuperJava
public final class ObserveRequest
{
	private final int knownRevision;

	@NotNull
	private final SourceInfo sourceInfo;
	@NotNull
	private final IByteList arguments;

	public ObserveRequest(
		final int knownRevision,
		@NotNull final SourceInfo sourceInfo,
		@NotNull final IByteList arguments)
	{
		this.knownRevision = knownRevision;
		this.sourceInfo = sourceInfo;
		this.arguments = arguments;
	}

	public int knownRevision() { return this.knownRevision;	}

	@NotNull public SourceInfo sourceInfo() { return this.sourceInfo; }

	@NotNull public IByteList arguments() { return this.arguments; }
}
