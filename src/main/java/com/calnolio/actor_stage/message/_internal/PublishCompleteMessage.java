/*
 * Message to a target actor that fillName labels Publish Complete. It carries a subscriber Uuid on
 * top of TargetedMessage's fields. The Uuid is recorded as a later addition, with
 * ReactiveStreams.legacySubscriberId as its value in data written before it. The topic is built
 * from source, target and subscriber id by the same helper AbstractSubscriptionMessage uses, so
 * for equal inputs it matches that subscription's topic.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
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
public final class PublishCompleteMessage extends TargetedMessage {

    public static final BeamInfo<PublishCompleteMessage> BEAM_INFO =
            BeamInfo.of(PublishCompleteMessage.class, 779, 4861)
            .added("subscriberId", ReactiveStreams::legacySubscriberId).build();

    @EnhancedBySuperJava
    public PublishCompleteMessage(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, @NotNull Uuid subscriberId, long messageNo) {
        super(sourceAddress, revision, targetAddress, messageNo);
        this.subscriberId = subscriberId;
        BEAM_INFO.validate(this);
    }

    @Override
    public void fillName(StringBuilder sb) {
        sb.append("Publish Complete");
    }

    @Override
    public PublishCompleteMessage createCopyWithSourceStage(String alias) {
        // Only the source address is rebound to the alias; every other field is copied as is.
        return new PublishCompleteMessage(sourceAddress().withRemoteStageAlias(alias), revision(), targetAddress(), subscriberId, messageNo());
    }

    @Override
    public String topic() {
        return ReactiveStreams.topic(sourceAddress(), targetAddress(), subscriberId);
    }


    @Since(1)
    @NotNull
    private final Uuid subscriberId;




    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PublishCompleteMessage that = (PublishCompleteMessage) obj;
        // subscriberId first, then all inherited fields through super.equals.
        return Objects.equals(subscriberId, that.subscriberId) && super.equals(obj);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(subscriberId) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() { return BEAM_INFO.beamId(); }

    @GeneratedBySuperJava
    protected PublishCompleteMessage(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // Read through its own position, so older data without the field falls back to the legacy
        // default declared in BEAM_INFO.
        subscriberId = __reader.position("subscriberId").readBeamable(Uuid.class);
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(PublishCompleteMessage obj, ValueWriter wr) throws IOException {
        TargetedMessage.$write(obj, wr);
        // The only field after the TargetedMessage fields, matching the reader constructor.
        wr.writeBeamable(obj.subscriberId)
                ;
    }

}
