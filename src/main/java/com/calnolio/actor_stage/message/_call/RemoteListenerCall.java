/*
 * Message naming an event id and a target actor, with a boolean add flag. It extends Message
 * directly, not TargetedMessage, so it keeps its own targetAddress field and has no message
 * number. The serialized layout is Message's fields followed by targetAddress, eventId and add.
 * Equality and hashing include all three of these fields plus the inherited ones.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.base.scotty.BeamId;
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
public final class RemoteListenerCall extends Message {

    public static final BeamInfo<RemoteListenerCall> BEAM_INFO = BeamInfo.of(RemoteListenerCall.class, 779, 3589);

    private final ActorAddress targetAddress;

    @NotNull
    private final String eventId;

    private final boolean add;

    @EnhancedBySuperJava
    public RemoteListenerCall(ActorAddress sourceAddress, long revision, ActorAddress targetAddress, @NotNull String eventId, boolean add) {
        super(sourceAddress, revision);
        this.targetAddress = targetAddress;
        this.eventId = eventId;
        this.add = add;
        BEAM_INFO.validate(this);
    }

    public ActorAddress getTargetAddress() {
        return targetAddress;
    }

    public @NotNull String getEventId() {
        return eventId;
    }

    public boolean isAdd() {
        return add;
    }

    @Override
    public void fillName(StringBuilder name) {
        // For event id "changed" this yields "EventRegistration changed on Actor " followed by the
        // target address's string form.
        name.append("EventRegistration ").append(eventId).append(" on Actor ").append(targetAddress);
    }

    @Override
    public RemoteListenerCall createCopyWithSourceStage(String sourceStage) {
        // Only the sender address gets the new alias; the target address is copied unchanged.
        return new RemoteListenerCall(sourceAddress().withRemoteStageAlias(sourceStage), revision(), targetAddress, eventId, add);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            RemoteListenerCall call = (RemoteListenerCall) o;
            // The add flag takes part in equality, so two messages that differ only in add are not
            // equal.
            return Objects.equals(targetAddress, call.targetAddress) && Objects.equals(eventId, call.eventId) && add == call.add
                    && super.equals(o);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(targetAddress, eventId, add) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected RemoteListenerCall(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The reader is positioned at targetAddress, the first field this class adds; the three
        // reads must follow $write's order.
        ValueReader values = reader.position("targetAddress");
        targetAddress = values.readBeamable(ActorAddress.class);
        eventId = values.readString();
        add = values.readBoolean();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(RemoteListenerCall call, ValueWriter writer) throws IOException {
        Message.$write(call, writer);
        // Message.$write runs first so the inherited fields precede the ones added here.
        writer.writeBeamable(call.targetAddress).writeString(call.eventId).writeBoolean(call.add);
    }
}
