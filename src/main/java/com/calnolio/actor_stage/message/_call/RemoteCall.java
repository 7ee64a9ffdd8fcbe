/*
 * Serializable pair of a message Uuid and an AbstractCall. It does not extend Message, so it has
 * no source address or revision of its own. The call field is typed as AbstractCall, so any of its
 * subclasses, such as Call, ChangeObserveCall or SubscribeMessage, can be stored. Equality and
 * hashing cover both fields, and the call's own equals brings in all of its fields.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

@EnhancedBySuperJava
public final class RemoteCall extends FacelessBeamableValue {

    public static final BeamInfo<RemoteCall> BEAM_INFO = BeamInfo.of(RemoteCall.class, 779, 3580);

    private final Uuid messageUuid;

    private final AbstractCall call;

    @EnhancedBySuperJava
    public RemoteCall(Uuid messageUuid, AbstractCall call) {
        this.messageUuid = messageUuid;
        this.call = call;
        BEAM_INFO.validate(this);
    }

    public Uuid getMessageUuid() {
        return messageUuid;
    }

    public AbstractCall getCall() {
        return call;
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            RemoteCall other = (RemoteCall) o;
            return Objects.equals(messageUuid, other.messageUuid) && Objects.equals(call, other.call);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(messageUuid, call);
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected RemoteCall(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader values = reader.position("messageUuid");
        messageUuid = values.readBeamable(Uuid.class);
        // The call is read at its abstract type, AbstractCall.
        call = values.readBeamable(AbstractCall.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(RemoteCall remoteCall, ValueWriter writer) throws IOException {
        // Unlike the message classes, no superclass $write is called first; the uuid comes before
        // the call, the order the reader constructor expects.
        writer.writeBeamable(remoteCall.messageUuid).writeBeamable(remoteCall.call);
    }
}
