/*
 * Adapts Scotty serialization to a Vert.x event bus MessageCodec for one Message class. Encoding
 * appends the binary V9 form of the message to the buffer. Decoding takes the bytes from the given
 * position to the end of the buffer and materializes them as the configured class. Local delivery
 * passes the same instance through unchanged.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor_stage.message.Message;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import java.io.IOException;

/** Codec implementation via scotty */
@EnhancedBySuperJava
public final class BeamableMessageCodec<T extends Message> implements MessageCodec<T,T> {

    private final Class<T> messageClass;

    public BeamableMessageCodec(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    @Override
    public void encodeToWire(Buffer buffer, T s) {
        // The whole encoded message is appended, which lets the decoder take every byte from pos
        // to the end.
        buffer.appendBytes(Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, s));
    }

    @Override
    public T decodeFromWire(int pos, Buffer buffer) {
        try {
            return Scotty.materialize(buffer.getBytes(pos, buffer.length()), messageClass);
        }
        catch (IOException ex) {
            // The checked IOException is wrapped because MessageCodec.decodeFromWire cannot
            // declare it.
            throw new IllegalStateException("codec error", ex);
        }
    }

    @Override
    public T transform(T s) {
        return s;
    }

    @Override
    public String name() {
        // Vert.x identifies a codec by this name, so each message class gets its own.
        return messageClass.getName();
    }

    @Override
    public byte systemCodecID() {
        // -1 marks a user codec rather than one of Vert.x's built-in codecs.
        return -1;
    }
}
