/*
 * Abstract base for stage messages, carrying the sender's actor address and a revision number.
 * Subclasses add their own fields and supply a readable name through fillName. They also supply
 * createCopyWithSourceStage, which rebuilds the message with a remote stage alias on its sender
 * address. An instance is built either by the public constructor or from a stream by the reader
 * constructor, which reads sourceAddress then revision, the same order $write emits them. Equality
 * and hashing combine the exact runtime class with those two fields.
 */
package com.calnolio.actor_stage.message;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class Message extends FacelessBeamableValue {

    public static final BeamInfo<Message> BEAM_INFO = BeamInfo.ofAbstract(Message.class, 779, 3877);

    public static final long REVISION_IF_NOT_SUPPORTED = 0;

    @NotNull
    private final ActorAddress sourceAddress;

    private final long revision;

    @EnhancedBySuperJava
    public Message(@NotNull ActorAddress sourceAddress, long revision) {
        this.sourceAddress = sourceAddress;
        this.revision = revision;
        // Because this runs inside the superclass constructor, a subclass's own fields are still
        // at their default null or zero values here; each subclass constructor repeats validate on
        // its own BEAM_INFO once its fields are set.
        BEAM_INFO.validate(this);
    }

    @NotNull
    public final ActorAddress sourceAddress() {
        return sourceAddress;
    }

    public final long revision() {
        return revision;
    }

    public abstract void fillName(StringBuilder name);

    @Nullable
    public String topic() {
        // The default topic is the sender address's string form; SubscribeMessage overrides it,
        // and the nullable annotation lets other overrides return null.
        return sourceAddress().toString();
    }

    /**
     * Each implementation shown returns a new instance whose sender address comes from
     * withRemoteStageAlias, with every other field carried over unchanged.
     */
    public abstract Message createCopyWithSourceStage(String sourceStage);

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an instance of another class with the same field values.
        if (o != null && getClass() == o.getClass()) {
            Message message = (Message) o;
            return Objects.equals(sourceAddress, message.sourceAddress) && revision == message.revision;
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(sourceAddress, revision);
    }

    @GeneratedBySuperJava
    protected Message(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The reader is positioned at this class's first field, and the reads that follow must
        // keep the order $write uses, or later fields would be read from the wrong bytes.
        ValueReader values = reader.position("sourceAddress");
        sourceAddress = values.readBeamable(ActorAddress.class);
        revision = values.readLong();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(Message message, ValueWriter writer) throws IOException {
        // This order, sourceAddress then revision, must match the reader constructor above.
        writer.writeBeamable(message.sourceAddress).writeLong(message.revision);
    }
}
