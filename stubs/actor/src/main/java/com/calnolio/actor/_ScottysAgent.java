// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Reason;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.scotty.underthehood.ValueReader;

/** Registers the beamables of the actor core (beam group 200): 1 ActorAddress, 2 Avatar, 3 Failure, 4 Failure.BasicReason, 5 ClassId. */
public final class _ScottysAgent implements ScottysAgent {

    private static final int GROUP = 200;

    @Override
    public long[] getManagedBeamIds() {
        long[] ids = new long[5];
        for (int n = 1; n <= ids.length; n++) {
            ids[n - 1] = ((long) GROUP << 32) | n;
        }
        return ids;
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] parts = ScottysAgent.splitBeamId(beamId);
        if (parts[0] != GROUP) {
            return null;
        }
        switch (parts[1]) {
            case 1:
                return ScottysAgent.register(ActorAddress.BEAM_INFO, "ActorAddress")
                        .field(0, "path", Types.STRING)
                        .field(0, "remoteStageAlias", Types.STRING)
                        .read(reader -> {
                            ValueReader in = reader.position("path");
                            String path = in.readString();
                            return ActorAddress.of(path).withRemoteStageAlias(in.readString());
                        })
                        .write((address, out) -> out.writeString(address.path()).writeString(address.remoteStageAlias()));
            case 2:
                return ScottysAgent.register(Avatar.BEAM_INFO, "Avatar")
                        .field(0, "id", Types.STRING)
                        .read(reader -> Avatar.of(reader.position("id").readString()))
                        .write((avatar, out) -> out.writeString(avatar.id()));
            case 3:
                return ScottysAgent.register(Failure.BEAM_INFO, "Failure")
                        .field(0, "reason", Failure.BasicReason.BEAM_INFO.type)
                        .field(0, "message", Types.STRING)
                        .read(reader -> {
                            ValueReader in = reader.position("reason");
                            Reason reason = (Reason) in.readBeamable(Beamable.class);
                            return Failure.ofReason(reason, in.readString());
                        })
                        .write((failure, out) -> out.writeBeamable((Beamable) failure.reason()).writeString(failure.message()));
            case 4:
                return ScottysAgent.register(Failure.BasicReason.BEAM_INFO, "Failure$BasicReason");
            case 5:
                return ScottysAgent.register(ClassId.BEAM_INFO, "ClassId")
                        .field(0, "vendorId", Types.INT)
                        .field(0, "classId", Types.INT)
                        .field(0, "serviceName", Types.nullable(Types.STRING))
                        .read(reader -> {
                            ValueReader in = reader.position("vendorId");
                            int vendorId = in.readInt();
                            int classId = in.readInt();
                            return ClassId.of(vendorId, classId).withServiceName(in.readString());
                        })
                        .write((id, out) -> out.writeInt(id.vendorId()).writeInt(id.classId()).writeString(id.serviceName()));
            default:
                return null;
        }
    }
}
