/*
 * Defines an event bus codec that passes message objects between consumers in the same process by
 * reference. transform hands over the very object that was sent, while encoding to or decoding
 * from the wire throws UnsupportedOperationException, so such messages cannot leave the process.
 * register installs the codec under the name held in localName.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageCodec;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class LocalCodec {
    private LocalCodec() {
    }

    @NotNull
    final static String localName = "local";

    @EnhancedBySuperJava
    private static final class LocalMessageCodec<T> implements MessageCodec<T, T> {
        @Override
        public void encodeToWire(Buffer buffer, T t) {
            throw new UnsupportedOperationException("Cannot send message over the wire: " + t.getClass());
        }

        @Override
        public T decodeFromWire(int pos, Buffer buffer) {
            throw new UnsupportedOperationException("Message cannot be decoded");
        }

        @Override
        public T transform(T t) {
            return t;
        }

        @Override
        public String name() {
            return localName;
        }

        @Override
        public byte systemCodecID() {
            // -1 is the Vert.x marker for a user codec rather than a built-in one.
            return -1;
        }
    }

    public static void register(@NotNull EventBus eventBus) {
        eventBus.registerCodec(new LocalMessageCodec<>());
    }
}
