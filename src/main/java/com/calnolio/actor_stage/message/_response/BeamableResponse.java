/*
 * Base for serializable responses that carry an optional subscriber id on top of TargetedMessage's
 * addressing fields. The id changes routing: when it is present, topic() derives a
 * reactive-streams topic from source, target and id, and otherwise it uses the superclass topic.
 * Serialization comes in matching pairs: the reader constructor reads the superclass fields first
 * and then subscriberId, and $write writes them in that same order, so subclasses must chain both
 * in the same way.
 */
package com.calnolio.actor_stage.message._response;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor_stage.message._internal.ReactiveStreams;
import com.calnolio.actor_stage.message._internal.TargetedMessage;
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
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class BeamableResponse extends TargetedMessage implements Response {
    public static final BeamInfo<BeamableResponse> BEAM_INFO = BeamInfo.ofAbstract(BeamableResponse.class, 779, 3876)
            .added("subscriberId", ReactiveStreams::legacyNull)
            .build();

    @Since(1)
    @Nullable
    private final Uuid subscriberId;

    @EnhancedBySuperJava
    BeamableResponse(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, @Nullable Uuid subscriberId) {
        super(sourceAddress, revision, targetAddress, messageNo);
        this.subscriberId = subscriberId;
        // Runs after the field is set; subclass constructors validate again against their own
        // BEAM_INFO once their fields are set.
        BEAM_INFO.validate(this);
    }

    @Override
    @Nullable
    public String topic() {
        // A null id keeps the plain targeted-message topic; a present id routes the response to
        // the subscription's topic.
        if (null == subscriberId) {
            return super.topic();
        } else {
            return ReactiveStreams.topic(sourceAddress(), targetAddress(), subscriberId);
        }
    }

    @Nullable
    final Uuid getSubscriberId() {
        return subscriberId;
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BeamableResponse that = (BeamableResponse) o;
        // Compares subscriberId, then leaves the remaining fields to TargetedMessage. The
        // getClass() check means a ResponseOK never equals a ResponseFailed.
        return Objects.equals(subscriberId, that.subscriberId) && super.equals(o);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(subscriberId) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    protected BeamableResponse(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The field is read at its named position and may be null; this read must stay in step
        // with writeBeamable in $write.
        subscriberId = reader.position("subscriberId").readNullable(it -> it.readBeamable(Uuid.class));
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(BeamableResponse what, ValueWriter writer) throws IOException {
        TargetedMessage.$write(what, writer);
        // Written after all TargetedMessage fields, in the order the reader constructor expects.
        writer.writeBeamable(what.subscriberId);
    }
}
