/*
 * Response carrying the Failure of a call instead of a return value. The of factory builds it from
 * the call with swapped addresses, copies the call's revision and messageNo, and takes the
 * subscriber id from the call. The return-value accessors always throw, so callers must check
 * isFailed first. Serialization appends failure after the BeamableResponse fields, both in the
 * reader constructor and in $write.
 */
package com.calnolio.actor_stage.message._response;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor_stage.message._call.AbstractCall;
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

/**
 * Response to a call that failed.
 */
@EnhancedBySuperJava
public final class ResponseFailed extends BeamableResponse {
    public static final BeamInfo<ResponseFailed> BEAM_INFO = BeamInfo.of(ResponseFailed.class, 779, 3839);

    @NotNull
    private final Failure failure;

    /**
     * Example: a call sent from A to B yields a response with source B and target A.
     */
    public static ResponseFailed of(@NotNull AbstractCall call, @NotNull Failure failure) {
        return new ResponseFailed(call.targetAddress(), call.revision(), call.sourceAddress(), call.messageNo(), failure, ReactiveStreams.subscriberId(call));
    }

    @EnhancedBySuperJava
    public ResponseFailed(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, @NotNull Failure failure, @Nullable Uuid subscriberId) {
        super(sourceAddress, revision, targetAddress, messageNo, subscriberId);
        this.failure = failure;
        BEAM_INFO.validate(this);
    }

    @Override
    @NotNull
    public IByteList returnValue() {
        // Thrown on every call, because a failed response holds no return value.
        throw new IllegalStateException("do not call if failed");
    }

    @Override
    @NotNull
    public ReturnValueReader returnValueReader() {
        throw new IllegalStateException("do not call if failed");
    }

    @NotNull
    @Override
    public Failure failure() {
        return failure;
    }

    @Override
    public boolean isFailed() {
        return true;
    }

    @Override
    public void fillName(StringBuilder name) {
        // messageNo is the only identifying value put into the name.
        name
                .append("Callback for failed call - messageNo: ").append(messageNo());
    }

    @Override
    public ResponseFailed createCopyWithSourceStage(String stageAlias) {
        // Only the source address is rewritten to carry the stage alias; all other fields,
        // including subscriberId, are passed on as they are.
        return new ResponseFailed(sourceAddress().withRemoteStageAlias(stageAlias), revision(), targetAddress(), messageNo(), failure, getSubscriberId());
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResponseFailed that = (ResponseFailed) o;
        // failure is compared here, and the inherited fields are compared by super.equals.
        return Objects.equals(failure, that.failure) && super.equals(o);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Combines the failure hash with the parent's hash, so objects that are equal under equals
        // get the same hash.
        return Objects.hash(failure) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected ResponseFailed(BeamableObjectReader reader) throws IOException {
        super(reader);
        // Read after super(reader) has consumed the parent fields, mirroring the order in $write.
        failure = reader.position("failure").readBeamable(Failure.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(ResponseFailed what, ValueWriter writer) throws IOException {
        BeamableResponse.$write(what, writer);
        // Written last, so the reader constructor must read failure last.
        writer.writeBeamable(what.failure);
    }
}
