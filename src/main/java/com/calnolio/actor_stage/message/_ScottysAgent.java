/*
 * Registers the serialization definition for Message: getManagedBeamIds reports the single id this
 * agent handles. load turns an id back into a BeamableDef describing Message's superclass and its
 * two fields, and returns null for any id it does not manage.
 */
package com.calnolio.actor_stage.message;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import org.jetbrains.annotations.Nullable;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds()
    {
        return new long[]{3345779527461L};
    }

    @Override
    public @Nullable BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        // Only ids whose first part is 779 and second part is 3877 resolve, the pair
        // Message.BEAM_INFO is created with.
        if(ids[0]!=779)
        {
            return null;
        }
        switch (ids[1])
        {
            case 3877:
                // The fields are listed in the order Message's reader constructor and $write use.
                return ScottysAgent.register(Message.BEAM_INFO, "Message")
                    .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                    .field(0, "sourceAddress", ActorAddress.BEAM_INFO.type)
                    .field(0, "revision", Types.LONG);
            default: 
                return null;
        }
    }
}
