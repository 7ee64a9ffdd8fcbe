/*
 * A call that adds a subscriber Uuid to AbstractCall's fields. Its topic is not the sender address
 * but a value from ReactiveStreams.topic, built from the target address, the sender address and
 * the subscriber id. Its copy method keeps any remote stage alias already on the sender address.
 * Serialization appends the subscriber id after the inherited fields.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor_stage.message._internal.ReactiveStreams;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class SubscribeMessage extends AbstractCall {

    public static final BeamInfo<SubscribeMessage> BEAM_INFO = BeamInfo.of(SubscribeMessage.class, 779, 4858);

    private final Uuid subscriberId;

    @EnhancedBySuperJava
    public SubscribeMessage(ActorAddress sourceAddress, long revision, @Nullable Avatar avatar, ActorAddress targetAddress, long messageNo, String operationId, @NotNull IByteList args, Uuid subscriberId) {
        super(sourceAddress, revision, avatar, targetAddress, messageNo, operationId, args);
        this.subscriberId = subscriberId;
        BEAM_INFO.validate(this);
    }

    public Uuid subscriberId() {
        return subscriberId;
    }

    @Override
    public void fillName(StringBuilder name) {
        // For operation "ticks" this yields "Subscribe ticks/" followed by the subscriber id's
        // string form.
        name.append("Subscribe ").append(operationId()).append('/').append(subscriberId);
    }

    @Override
    public SubscribeMessage createCopyWithSourceStage(String sourceStage) {
        // The new alias is applied only when the sender address has an empty remote stage alias;
        // an address that already carries one is kept as is, whereas Call and ChangeObserveCall
        // always overwrite it.
        return new SubscribeMessage(
                sourceAddress().remoteStageAlias().isEmpty() ? sourceAddress().withRemoteStageAlias(sourceStage) : sourceAddress(),
                revision(), avatar(), targetAddress(), messageNo(), operationId(), args(), subscriberId);
    }

    @Override
    public String topic() {
        // Because the topic includes the target, the sender and the subscriber id, two
        // subscriptions from the same sender to the same target still get separate topics when
        // their subscriber ids differ.
        return ReactiveStreams.topic(targetAddress(), sourceAddress(), subscriberId);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            SubscribeMessage message = (SubscribeMessage) o;
            return Objects.equals(subscriberId, message.subscriberId) && super.equals(o);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // The subscriber id's hash is multiplied by 31 and the parent hash added, in step with
        // equals, which also defers to super.
        return Objects.hash(subscriberId) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected SubscribeMessage(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The subscriber id is the only own field, so it is read directly after the inherited
        // ones, matching $write.
        subscriberId = reader.position("subscriberId").readBeamable(Uuid.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(SubscribeMessage message, ValueWriter writer) throws IOException {
        AbstractCall.$write(message, writer);
        writer.writeBeamable(message.subscriberId);
    }
}
