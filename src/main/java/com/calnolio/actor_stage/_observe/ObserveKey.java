package com.calnolio.actor_stage._observe;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.superjava.DeeplyImmutable;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The key used for identifying observes in the {@link ObserveCache}
 */
@EnhancedBySuperJava
final class ObserveKey implements DeeplyImmutable {
    /**
     * The address of the actor to observe
     */
    private final @NotNull ActorAddress address;

    /**
     * The operation id to forward the request to
     */
    private final @NotNull String operationId;

    /**
     * The payload passed by the actor requesting the observe
     */
    private final @NotNull IByteList payload;

    ObserveKey(@NotNull ActorAddress address, @NotNull String operationId, @NotNull IByteList payload) {
        this.address = address;
        this.operationId = operationId;
        this.payload = payload;
    }

    @NotNull ActorAddress getAddress() {
        return address;
    }

    @NotNull String getOperationId() {
        return operationId;
    }

    @NotNull IByteList getPayload() {
        return payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObserveKey that = (ObserveKey) o;
        // Besides plain address equality, the remote stage aliases must match. Addresses that are
        // equal but carry different remote stage aliases therefore give different keys.
        return address.equals(that.address) &&
                address.remoteStageAlias().equals(that.address.remoteStageAlias())&&
                operationId.equals(that.operationId)  &&
                payload.equals(that.payload);
    }

    @Override
    public int hashCode() {
        // The remote stage alias is left out of the hash. This stays consistent with equals,
        // because equal keys always have equal addresses.
        return Objects.hash(address, operationId, payload);
    }
}
