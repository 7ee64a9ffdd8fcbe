/*
 * Concrete call message with no fields of its own. Its behaviour, equality and serialized layout
 * all come from AbstractCall, and it adds its own BEAM_INFO, a display name and a copy method.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class Call extends AbstractCall {

    public static final BeamInfo<Call> BEAM_INFO = BeamInfo.of(Call.class, 779, 3130);

    @EnhancedBySuperJava
    public Call(ActorAddress sourceAddress, long revision, @Nullable Avatar avatar, ActorAddress targetAddress, long messageNo, String operationId, @NotNull IByteList args) {
        super(sourceAddress, revision, avatar, targetAddress, messageNo, operationId, args);
        BEAM_INFO.validate(this);
    }

    @Override
    public void fillName(StringBuilder name) {
        // For operation id "getName" this yields "Call getName".
        name.append("Call ").append(operationId());
    }

    @Override
    public Call createCopyWithSourceStage(String sourceStage) {
        // The remote stage alias is replaced whether or not the source address already has one;
        // SubscribeMessage handles this differently.
        return new Call(sourceAddress().withRemoteStageAlias(sourceStage), revision(), avatar(), targetAddress(), messageNo(), operationId(), args());
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            // The class check keeps a Call from equaling a different AbstractCall subclass whose
            // inherited fields match.
            return super.equals(o);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected Call(BeamableObjectReader reader) throws IOException {
        super(reader);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(Call call, ValueWriter writer) throws IOException {
        // Only inherited fields are written, matching the reader constructor, which reads nothing
        // beyond super(reader).
        AbstractCall.$write(call, writer);
    }
}
