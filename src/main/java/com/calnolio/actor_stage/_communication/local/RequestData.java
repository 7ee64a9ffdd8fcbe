/*
 * Immutable holder of what one request carries: the target actor address, the operation id used to
 * pick the topic, and the payload handed to the receiving handler. Unlike the other two fields,
 * the payload is not annotated non-null.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class RequestData<T> {
    @NotNull
    private final ActorAddress actorAddress;
    @NotNull
    private final String operationId;
    private final T payload;

    public RequestData(@NotNull ActorAddress actorAddress, @NotNull String operationId, T payload) {
        this.actorAddress = actorAddress;
        this.operationId = operationId;
        this.payload = payload;
    }

    @NotNull
    public ActorAddress actorAddress() {
        return actorAddress;
    }

    @NotNull
    public String operationId() {
        return operationId;
    }

    public T payload() {
        return payload;
    }
}
