/*
 * Successful response that carries the call's return value as a serialized byte list. The two
 * factories swap the call's addresses and copy its messageNo and subscriber id; they differ only
 * in the revision, where one uses REVISION_IF_NOT_SUPPORTED and the other takes the value from the
 * caller. returnValueReader wraps the stored bytes in a new ByteArrayReader on each call, while
 * failure() throws, so callers must check isFailed first. The byte list is written and read after
 * the BeamableResponse fields.
 */
package com.calnolio.actor_stage.message._response;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor_stage.message._call.AbstractCall;
import com.calnolio.actor_stage.message._internal.ReactiveStreams;
import com.calnolio.actor_stage.message._reader.ByteArrayReader;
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
 * An actor's return value.
 */
@EnhancedBySuperJava
public final class ResponseOK extends BeamableResponse {
    public static final BeamInfo<ResponseOK> BEAM_INFO = BeamInfo.of(ResponseOK.class, 779, 3361);

    @NotNull
    private final IByteList returnValue;

    public static ResponseOK of(AbstractCall call, @NotNull IByteList returnValue) {
        // With no revision given, the response is sent with REVISION_IF_NOT_SUPPORTED.
        return new ResponseOK(call.targetAddress(), REVISION_IF_NOT_SUPPORTED, call.sourceAddress(), call.messageNo(), returnValue, ReactiveStreams.subscriberId(call));
    }

    public static ResponseOK of(AbstractCall call, long revision, @NotNull IByteList returnValue) {
        // Example: for a call from A to B with messageNo 7, the response goes from B to A with
        // messageNo 7 and the revision passed in here.
        return new ResponseOK(call.targetAddress(), revision, call.sourceAddress(), call.messageNo(), returnValue, ReactiveStreams.subscriberId(call));
    }

    @EnhancedBySuperJava
    public ResponseOK(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, @NotNull IByteList returnValue, @Nullable Uuid subscriberId) {
        super(sourceAddress, revision, targetAddress, messageNo, subscriberId);
        this.returnValue = returnValue;
        BEAM_INFO.validate(this);
    }

    @NotNull
    @Override
    public IByteList returnValue() {
        // Returns the stored list itself, as passed to the constructor or read from the stream.
        return returnValue;
    }

    @NotNull
    @Override
    public ReturnValueReader returnValueReader() {
        // A fresh reader on each call starts at the first value, so two readers taken from the
        // same response do not share a read position.
        return new ByteArrayReader(returnValue);
    }

    @NotNull
    @Override
    public Failure failure() {
        // Thrown on every call, because an OK response has no failure.
        throw new IllegalStateException("do only call if failed");
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public void fillName(StringBuilder name) {
        name
                .append("Callback with ok - messageNo: ").append(messageNo());
    }

    @Override
    public ResponseOK createCopyWithSourceStage(String stageAlias) {
        // Only the source address gets the stage alias; the return value and subscriberId are
        // passed on unchanged.
        return new ResponseOK(sourceAddress().withRemoteStageAlias(stageAlias), revision(), targetAddress(), messageNo(), returnValue, getSubscriberId());
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResponseOK that = (ResponseOK) o;
        // The byte lists are compared with Objects.equals, so the result depends on the IByteList
        // implementation's equals.
        return Objects.equals(returnValue, that.returnValue) && super.equals(o);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Combines the return-value hash with the parent's hash, so objects that are equal under
        // equals get the same hash.
        return Objects.hash(returnValue) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected ResponseOK(BeamableObjectReader reader) throws IOException {
        super(reader);
        // Read after the parent fields, matching the order in $write.
        returnValue = reader.position("returnValue").readBeamable(IByteList.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(ResponseOK what, ValueWriter writer) throws IOException {
        BeamableResponse.$write(what, writer);
        // Written last. Moving this line without changing the reader constructor would make the
        // two orders disagree.
        writer.writeBeamable(what.returnValue);
    }
}
