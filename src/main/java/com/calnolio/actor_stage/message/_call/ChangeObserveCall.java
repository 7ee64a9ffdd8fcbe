/*
 * A call carrying an event id, an int collection revision and a nested ChangeObserveType that is
 * either OBSERVE or UNOBSERVE. isUnobserve reports which of the two is set. Serialization appends
 * eventId, oldCollectionRevision and observeType, in that order, after AbstractCall's fields. The
 * nested enum has its own BEAM_INFO, so it is written and read as a beamable value.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ChangeObserveCall extends AbstractCall {

    public static final BeamInfo<ChangeObserveCall> BEAM_INFO = BeamInfo.of(ChangeObserveCall.class, 779, 3804);

    private final String eventId;
    private final int oldCollectionRevision;
    private final ChangeObserveType observeType;

    @EnhancedBySuperJava
    public ChangeObserveCall(ActorAddress sourceAddress, long revision, Avatar avatar, ActorAddress targetAddress, long messageNo, String operationId, @NotNull IByteList args, String eventId, int oldCollectionRevision, ChangeObserveType observeType) {
        super(sourceAddress, revision, avatar, targetAddress, messageNo, operationId, args);
        this.eventId = eventId;
        this.oldCollectionRevision = oldCollectionRevision;
        this.observeType = observeType;
        BEAM_INFO.validate(this);
    }

    public String eventId() {
        return eventId;
    }

    public int oldCollectionRevision() {
        return oldCollectionRevision;
    }

    /**
     * A null observeType returns false here, the same answer as OBSERVE.
     */
    public boolean isUnobserve() {
        return observeType == ChangeObserveType.UNOBSERVE;
    }

    @Override
    public void fillName(StringBuilder name) {
        // For OBSERVE and operation "items" this yields "ChangeObserveCall( OBSERVE) items"; a null
        // type reads "null".
        name.append("ChangeObserveCall(").append(" ").append( observeType).append(") ").append(operationId());
    }

    @Override
    public ChangeObserveCall createCopyWithSourceStage(String sourceStage) {
        // Every field, including the three added here, is carried into the copy; the stage alias
        // is overwritten unconditionally.
        return new ChangeObserveCall(sourceAddress().withRemoteStageAlias(sourceStage), revision(), avatar(), targetAddress(), messageNo(), operationId(), args(), eventId, oldCollectionRevision, observeType);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ChangeObserveCall call = (ChangeObserveCall) o;
            // Enum constants are singletons, so Objects.equals on observeType amounts to an
            // identity check that also tolerates null.
            return Objects.equals(eventId, call.eventId) && oldCollectionRevision == call.oldCollectionRevision
                    && Objects.equals(observeType, call.observeType) && super.equals(o);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(eventId, oldCollectionRevision, observeType) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected ChangeObserveCall(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The reads follow $write's order: string, int, then the enum.
        ValueReader values = reader.position("eventId");
        eventId = values.readString();
        oldCollectionRevision = values.readInt();
        observeType = values.readBeamable(ChangeObserveType.class);
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(ChangeObserveCall call, ValueWriter writer) throws IOException {
        AbstractCall.$write(call, writer);
        writer.writeString(call.eventId).writeInt(call.oldCollectionRevision).writeBeamable(call.observeType);
    }

    @EnhancedBySuperJava
    public enum ChangeObserveType implements BeamableEnum {
        OBSERVE,
        UNOBSERVE;

        public static final BeamInfo<ChangeObserveType> BEAM_INFO = BeamInfo.ofEnum(ChangeObserveType.class, 779, 4173);

        @GeneratedBySuperJava
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }
    }
}
