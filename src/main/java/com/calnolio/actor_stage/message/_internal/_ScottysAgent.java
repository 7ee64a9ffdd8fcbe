/*
 * Registers serialization definitions for six message types with the Scotty framework.
 * getManagedBeamIds lists the beam ids this agent answers for, and load turns one such id into a
 * BeamableDef. Each definition names the type, links it to its superclass's beam id and declares
 * its serialized fields. Concrete types also get a read constructor and a write function that
 * delegates to the type's static $write. An id outside the handled set yields null.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        // Six ids are listed, the same count as the record cases that load handles.
        return new long[]{
                3345779526941L,
                3345779527459L,
                3345779528445L,
                3345779528446L,
                3345779528447L,
                3345779528448L
        };
    }

    public BeamableDef<?> load(long beamId) {
        // splitBeamId yields two ints: the first is matched as the types id, and the second
        // selects the record case below.
        int[] split = ScottysAgent.splitBeamId(beamId);
        int typesId = split[0];
        int recordId = split[1];
        // Only types id 779 is handled; any other types id, or an unmatched record id under it,
        // falls through to the null return.
        if (typesId == 779) {
            switch (recordId) {
                case 4861 /* PublishCompleteMessage */:
                    // Each registration is a builder chain: the name, the superclass beam id, its
                    // own fields with their types, the constructor reference used for reading, and
                    // a lambda that hands writing to $write.
                    return ScottysAgent.register(PublishCompleteMessage.BEAM_INFO, "PublishCompleteMessage")
                            .superClass(TargetedMessage.BEAM_INFO.beamId())
                            .field(1, "subscriberId", Uuid.BEAM_INFO.type)
                            .read(PublishCompleteMessage::new)
                            .write((it, writer) -> PublishCompleteMessage.$write(it, writer));
                case 4862 /* SubscriptionCancelMessage */:
                    return ScottysAgent.register(SubscriptionCancelMessage.BEAM_INFO, "SubscriptionCancelMessage")
                            .superClass(AbstractSubscriptionMessage.BEAM_INFO.beamId())
                            .read(SubscriptionCancelMessage::new)
                            .write((it, writer) -> SubscriptionCancelMessage.$write(it, writer));
                case 4863 /* SubscriptionRequestMessage */:
                    return ScottysAgent.register(SubscriptionRequestMessage.BEAM_INFO, "SubscriptionRequestMessage")
                            .superClass(AbstractSubscriptionMessage.BEAM_INFO.beamId())
                            .field(0, "amount", Types.INT)
                            .read(SubscriptionRequestMessage::new)
                            .write((it, writer) -> SubscriptionRequestMessage.$write(it, writer));
                // AbstractSubscriptionMessage and TargetedMessage are registered without read or
                // write functions, so only their fields and superclass link are defined; other
                // types point at them through superClass.
                case 4864 /* AbstractSubscriptionMessage */:
                    return ScottysAgent.register(AbstractSubscriptionMessage.BEAM_INFO, "AbstractSubscriptionMessage")
                            .superClass(TargetedMessage.BEAM_INFO.beamId())
                            .field(0, "operationPath", Types.STRING)
                            .field(1, "subscriberId", Uuid.BEAM_INFO.type);
                case 3875 /* TargetedMessage */:
                    return ScottysAgent.register(TargetedMessage.BEAM_INFO, "TargetedMessage")
                            .superClass(Message.BEAM_INFO.beamId())
                            .field(0, "targetAddress", ActorAddress.BEAM_INFO.type)
                            .field(0, "messageNo", Types.LONG);
                case 3357 /* Event */:
                    return ScottysAgent.register(Event.BEAM_INFO, "Event")
                            .superClass(Message.BEAM_INFO.beamId())
                            .field(0, "eventId", Types.STRING)
                            .field(0, "eventValue", IByteList.BEAM_INFO.type)
                            .read(Event::new)
                            .write((it, writer) -> Event.$write(it, writer));
            }
        }
        // Null tells the caller that this agent has no definition for the given id.
        return null;
    }
}
