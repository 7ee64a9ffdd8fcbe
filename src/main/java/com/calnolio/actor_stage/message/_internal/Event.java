/*
 * Message carrying a named event and its value as raw bytes, sent from a source actor.
 * eventValueReader wraps the stored bytes in a fresh reader on each call. The reader constructor
 * and $write keep the same order: Message fields first, then eventId, then eventValue.
 * createCopyWithSourceStage rebuilds the event with its source address bound to a remote stage
 * alias.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._reader.ByteArrayReader;
import com.calnolio.base.collection.list.IByteList;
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
public final class Event extends Message {

    public static final BeamInfo<Event> BEAM_INFO = BeamInfo.of(Event.class, 779, 3357);

    @EnhancedBySuperJava
    public Event(ActorAddress sourceAddress, long revision, String eventId, @NotNull IByteList eventValue) {
        super(sourceAddress, revision);
        this.eventId = eventId;
        this.eventValue = eventValue;
        // Runs last, so the check sees both fields set.
        BEAM_INFO.validate(this);
    }

    public String eventId() {
        return eventId;
    }

    @NotNull
    public IByteList eventValue() {
        return eventValue;
    }

    @NotNull
    public EventValueReader eventValueReader() {
        // Each call creates a new ByteArrayReader over the same bytes, so no reader is shared
        // between callers.
        return new ByteArrayReader(eventValue);
    }

    private final String eventId;
    @NotNull private final IByteList eventValue;

    @Override
    public void fillName(StringBuilder sb) {
        sb.append("Event ").append(eventId());
    }

    @Override
    public Event createCopyWithSourceStage(String alias) {
        // Only the source address changes. Revision, id and the same IByteList instance are passed
        // over as they are.
        return new Event(sourceAddress().withRemoteStageAlias(alias), revision(), eventId, eventValue);
    }



    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Event that = (Event) obj;
        // Own fields first, then Message's fields through super.equals.
        return Objects.equals(eventId, that.eventId) && Objects.equals(eventValue, that.eventValue) && super.equals(obj);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Consistent with equals: the two own fields are hashed and folded with the Message hash
        // by multiplying by 31.
        return Objects.hash(eventId, eventValue) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() { return BEAM_INFO.beamId(); }

    @GeneratedBySuperJava
    protected Event(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // There is one position lookup for eventId, and eventValue is read from the same reader
        // right after it, so $write must keep the two adjacent and in this order.
        ValueReader __rdr = __reader.position("eventId");
        eventId = __rdr.readString();
        eventValue = __rdr.readBeamable(IByteList.class);
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(Event obj, ValueWriter wr) throws IOException {
        Message.$write(obj, wr);
        // Same order the reader expects: Message fields, then eventId, then the byte list.
        wr.writeString(obj.eventId)
                .writeBeamable(obj.eventValue)
                ;
    }

}
