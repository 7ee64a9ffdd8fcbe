/*
 * Holds one static helper that joins a Uuid's string form and an operation name with a slash, as
 * in "u/read".
 */
package com.calnolio.actor_stage._stream;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class UpstreamUtil {
    private UpstreamUtil() {}

    @NotNull
    public static String pseudoOperationId(@NotNull Uuid uuid, @NotNull String operation) {
        return uuid + "/" + operation;
    }
}
