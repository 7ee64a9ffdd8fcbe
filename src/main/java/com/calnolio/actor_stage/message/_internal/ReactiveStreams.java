/*
 * Static helpers for the subscription messages: default values for fields added to the wire form
 * later, the topic key, and the lookup of a subscriber id from a call.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor_stage.message._call.AbstractCall;
import com.calnolio.actor_stage.message._call.SubscribeMessage;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.Legacy;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ReactiveStreams {
    private ReactiveStreams() {

    }

    @Nullable
    public static Object legacyNull(Legacy.FieldValuesAccess fva) {
        // Legacy default that fills a later-added field with null; the field values passed in are
        // not consulted.
        return null;
    }

    @NotNull
    public static Uuid legacySubscriberId(Legacy.FieldValuesAccess fva) {
        // Legacy default for subscriberId in data written before that field existed. It ignores
        // the passed field values and returns the same fixed Uuid on every call.
        return Uuid.of("00000000-0000-0000-0000-000000000000"); //ie. null
    }


    @NotNull
    public static String topic(@NotNull ActorAddress src, @NotNull ActorAddress dst, @NotNull Uuid subscriberId) {
        // Colon-joined. For example, addresses printing as a and b with subscriber u give "a:b:u".
        return src.toString() + ":" + dst.toString() + ":" + subscriberId.toString();
    }


    @Nullable
    public static Uuid subscriberId(@NotNull AbstractCall call) {
        // Only a SubscribeMessage yields its subscriber id; any other call yields null.
        return call instanceof SubscribeMessage ? ((SubscribeMessage) call).subscriberId() : null;
    }
}
