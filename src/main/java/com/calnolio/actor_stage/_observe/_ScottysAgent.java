/*
 * Declares the serialization definition for ObserveAcknowledgeReplication: getManagedBeamIds lists
 * the single beam id this agent handles, and load splits a requested id into two parts and builds
 * the definition only when both parts match.
 */
package com.calnolio.actor_stage._observe;

import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[] {
            3345779529432L,
        };
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        // The outer switch tests ids[0] and the inner one ids[1].
        int[] ids = ScottysAgent.splitBeamId(beamId);
        switch (ids[0]) {
            case 779:
                switch (ids[1]) {
                    case 5848:
                        // The definition's parts are the supertype id, an int field at index 0, a
                        // reader built with the constructor and a writer that delegates to $write.
                        return ScottysAgent.register(ObserveAcknowledgeReplication.BEAM_INFO, "ObserveAcknowledgeReplication").
                                superClass(FacelessBeamableValue.BEAM_INFO.beamId()).
                                field(0, "revision", Types.INT).
                                read(ObserveAcknowledgeReplication::new).
                                write((instance, writer) ->
                                        ObserveAcknowledgeReplication.$write(instance, writer));
                    // Any id this agent does not manage yields null instead of throwing.
                    default:
                        return null;
                }
            default:
                return null;
        }
    }
}
