package com.calnolio.actor_stage.message._response;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * Result of a call, either OK or failed. Check isFailed first: in the implementations shown, the
 * accessors for the other case throw IllegalStateException.
 */
@EnhancedBySuperJava
public interface Response {
    /**
     * Gets the actor's return value as byte list, if it has a result.
     */
    @NotNull
    IByteList returnValue();

    /**
     * Gets a reader for the actor's return value if it has a result.
     */
    @NotNull
    ReturnValueReader returnValueReader();

    /**
     * Returns the failure that occurred.
     */
    @NotNull
    Failure failure();

    /**
     * Returns if this is an OK or a failed message.
     */
    boolean isFailed();
}
