/*
 * Base for subscription messages sent to a target actor, carrying an operation path and a
 * subscriber Uuid on top of TargetedMessage's fields. Its beam info records subscriberId as a
 * later addition, with ReactiveStreams.legacySubscriberId supplying the value when older data
 * lacks it. The reader constructor and $write keep the same field order, superclass fields first,
 * and subclasses chain into both. topic joins source, target and subscriber id, so all messages of
 * one subscription between the same two actors share a topic.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Since;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public abstract class AbstractSubscriptionMessage extends TargetedMessage {
    public static final BeamInfo<AbstractSubscriptionMessage> BEAM_INFO =
            BeamInfo.ofAbstract(AbstractSubscriptionMessage.class, 779, 4864)
                    .added("subscriberId", ReactiveStreams::legacySubscriberId)
                    .build();

    @EnhancedBySuperJava
    AbstractSubscriptionMessage(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, String operationPath, @NotNull Uuid subscriberId) {
        super(sourceAddress, revision, targetAddress, messageNo);
        this.operationPath = operationPath;
        this.subscriberId = subscriberId;
        BEAM_INFO.validate(this);
    }

    public final String operationPath() {
        return operationPath;
    }

    @Override
    public String topic() {
        // Two messages between the same source and target but for different subscribers get
        // different topics.
        return ReactiveStreams.topic(sourceAddress(), targetAddress(), subscriberId);
    }

    @NotNull
    Uuid getSubscriberId() {
        return subscriberId;
    }

    private final String operationPath;
    @Since(1) @NotNull
    private final Uuid subscriberId;




    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AbstractSubscriptionMessage that = (AbstractSubscriptionMessage) obj;
        // Own fields first, then the target, message number and base fields through super.equals.
        return Objects.equals(operationPath, that.operationPath) && Objects.equals(subscriberId, that.subscriberId) && super.equals(obj);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Matches equals: the same two fields are hashed, and the result is folded with the
        // superclass hash by multiplying by 31.
        return Objects.hash(operationPath, subscriberId) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava

    protected AbstractSubscriptionMessage(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // subscriberId is read after operationPath, through its own position, so data written
        // before it was added gets its legacy default. This order must stay the same as in
        // $write, and the superclass fields come first.
        operationPath = __reader.position("operationPath").readString();
        subscriberId = __reader.position("subscriberId").readBeamable(Uuid.class);
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(AbstractSubscriptionMessage obj, ValueWriter wr) throws IOException {
        TargetedMessage.$write(obj, wr);
        // Written right after the TargetedMessage fields, operationPath then subscriberId, the
        // same order the reader constructor uses.
        wr.writeString(obj.operationPath)
                .writeBeamable(obj.subscriberId)
                ;
    }

}
