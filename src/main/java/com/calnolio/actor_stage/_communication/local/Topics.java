/*
 * Builds the event bus address strings for requests, events, direct messages and remote stages,
 * each made of a fixed prefix joined by ':' to its parts. Because ':' separates the parts, an
 * operation id containing it throws IllegalArgumentException; for example, path p and operation
 * "get" give "request:p:get".
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class Topics {
    private Topics() {
    }

    public static String event(ActorAddress address, String operationId) {
        validateOperationId(operationId);
        return "event:" + address.path() + ":" + operationId;
    }

    @NotNull
    static String directTopic(@NotNull Uuid uuid) {
        return "direct:" + uuid;
    }

    @NotNull
    static String requestTopic(@NotNull ActorAddress actorAddress, @NotNull String operationId) {
        validateOperationId(operationId);
        return "request:" + actorAddress.path() + ":" + operationId;
    }

    @NotNull
    static String remoteTopic(@NotNull String localStageAlias) {
        // The parameter is the alias of the stage listening on this topic; requesters pass the
        // target's remote stage alias.
        return "remote:" + localStageAlias;
    }

    private static void validateOperationId(@NotNull String operationId) {
        if (operationId.contains(":")) {
            throw new IllegalArgumentException("Invalid operation ID: " + operationId);
        }
    }
}
