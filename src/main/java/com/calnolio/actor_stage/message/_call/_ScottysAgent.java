/*
 * Registers serialization definitions for seven types of beam group 779 with the Scotty framework.
 * getManagedBeamIds lists the ids this agent answers for. load turns one of those ids into a
 * BeamableDef by splitting it into a group and a local id and picking the matching case. Each
 * definition names its superclass by beam id and declares its own fields in order. Most
 * definitions also give a reader constructor and a $write function; AbstractCall gets fields only,
 * and ChangeObserveType gets its registration only.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._internal.TargetedMessage;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        // Seven ids, as many as the cases in load. A new id here needs a matching case there,
        // since load returns null for any group or local id it does not handle.
        return new long[] {3345779526714L, 3345779527164L, 3345779527173L, 3345779527388L,
                3345779527757L, 3345779528167L, 3345779528442L
        };
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        // splitBeamId yields a two-element array, with the group first and the local id second.
        final int[] localIds = ScottysAgent.splitBeamId(beamId);
        final int beamGroup = localIds[0], localId = localIds[1];
        if (beamGroup == 779) {
            switch (localId) {
                case 3130:
                    // Call declares no fields of its own here, so everything it carries comes
                    // through the AbstractCall definition named as its superclass.
                    return ScottysAgent.<Call>register(Call.BEAM_INFO, "Call")
                            .superClass(AbstractCall.BEAM_INFO.beamId())
                            .read(Call::new)
                            .write((obj, wr) -> Call.$write(obj, wr));
                case 3580:
                    // RemoteCall sits under FacelessBeamableValue rather than Message. It carries
                    // a message Uuid plus a nested AbstractCall, which is written through that
                    // type's own definition.
                    return ScottysAgent.<RemoteCall>register(RemoteCall.BEAM_INFO, "RemoteCall")
                            .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                            .field(0, "messageUuid", Uuid.BEAM_INFO.type)
                            .field(0, "call", AbstractCall.BEAM_INFO.type)
                            .read(RemoteCall::new)
                            .write((obj, wr) -> RemoteCall.$write(obj, wr));
                case 3589:
                    return ScottysAgent.<RemoteListenerCall>register(RemoteListenerCall.BEAM_INFO, "RemoteListenerCall")
                            .superClass(Message.BEAM_INFO.beamId())
                            .field(0, "targetAddress", ActorAddress.BEAM_INFO.type)
                            .field(0, "eventId", Types.STRING)
                            .field(0, "add", Types.BOOLEAN)
                            .read(RemoteListenerCall::new)
                            .write((obj, wr) -> RemoteListenerCall.$write(obj, wr));
                case 3804:
                    return ScottysAgent.<ChangeObserveCall>register(ChangeObserveCall.BEAM_INFO, "ChangeObserveCall")
                            .superClass(AbstractCall.BEAM_INFO.beamId())
                            .field(0, "eventId", Types.STRING)
                            .field(0, "oldCollectionRevision", Types.INT)
                            .field(0, "changeObserveType", ChangeObserveCall.ChangeObserveType.BEAM_INFO.type)
                            .read(ChangeObserveCall::new)
                            .write((obj, wr) -> ChangeObserveCall.$write(obj, wr));
                case 4173:
                    // Registered with its beam info and binary name only: no superclass, fields,
                    // reader or writer are declared for it.
                    return ScottysAgent.<ChangeObserveCall.ChangeObserveType>register(ChangeObserveCall.ChangeObserveType.BEAM_INFO, "ChangeObserveCall$ChangeObserveType");
                case 4583:
                    // AbstractCall gets fields but no reader or writer. Of all the fields in this
                    // agent, only avatar is declared nullable.
                    return ScottysAgent.<AbstractCall>register(AbstractCall.BEAM_INFO, "AbstractCall")
                            .superClass(TargetedMessage.BEAM_INFO.beamId())
                            .field(0, "operationId", Types.STRING)
                            .field(0, "args", IByteList.BEAM_INFO.type)
                            .field(0, "avatar", Types.nullable(Avatar.BEAM_INFO.type));
                case 4858:
                    return ScottysAgent.<SubscribeMessage>register(SubscribeMessage.BEAM_INFO, "SubscribeMessage")
                            .superClass(AbstractCall.BEAM_INFO.beamId())
                            .field(0, "subscriberId", Uuid.BEAM_INFO.type)
                            .read(SubscribeMessage::new)
                            .write((obj, wr) -> SubscribeMessage.$write(obj, wr));
                default:
                    // An unknown local id and a group other than 779 both yield null, meaning this
                    // agent has no definition for that id.
                    return null;
            }
        }
        else {
            return null;
        }
    }
}
