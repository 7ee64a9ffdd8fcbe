/*
 * Base for messages addressed to a specific actor, adding a target address and a message number to
 * Message. Subclasses chain their constructors, equals, hashCode, reader constructors and $write
 * through this class. As a result, its two fields sit between Message's fields and the subclass
 * fields on the wire. Equality requires the same concrete class, so messages of different subtypes
 * never compare equal, even when their fields match.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public abstract class TargetedMessage extends Message {


    @EnhancedBySuperJava
    protected TargetedMessage(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo) {
        super(sourceAddress, revision);
        this.targetAddress = targetAddress;
        this.messageNo = messageNo;
        // Validated against TargetedMessage's own beam info; the subclasses shown validate again
        // against theirs.
        BEAM_INFO.validate(this);
    }

    @NotNull
    public final ActorAddress targetAddress() {
        return targetAddress;
    }

    public final long messageNo() {
        return messageNo;
    }

    /**
     * Used by the constructor above. As a static field it is set when the class loads, before any
     * instance exists.
     */
    public static final BeamInfo<TargetedMessage> BEAM_INFO =
            BeamInfo.ofAbstract(TargetedMessage.class, 779, 3875);

    @NotNull
    private final ActorAddress targetAddress;
    private final long messageNo;



    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TargetedMessage that = (TargetedMessage) obj;
        // Comparing getClass rather than using instanceof means instances of different subclasses
        // never compare equal.
        return Objects.equals(targetAddress, that.targetAddress) && messageNo == that.messageNo && super.equals(obj);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(targetAddress, messageNo) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava

    protected TargetedMessage(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // targetAddress and messageNo are read one after the other from a single position, so
        // $write must keep them adjacent and in this order.
        ValueReader __rdr = __reader.position("targetAddress");
        targetAddress = __rdr.readBeamable(ActorAddress.class);
        messageNo = __rdr.readLong();
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(TargetedMessage obj, ValueWriter wr) throws IOException {
        Message.$write(obj, wr);
        // Written after Message's fields and before any subclass field.
        wr.writeBeamable(obj.targetAddress)
                .writeLong(obj.messageNo)
                ;
    }

}
