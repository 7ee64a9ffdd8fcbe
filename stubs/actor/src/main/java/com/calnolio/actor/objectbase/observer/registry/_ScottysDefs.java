// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.registry;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.objectbase.observer.registry.ObjectbaseActorRegistryApi.ActorDetails;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;

/**
 * The Scotty registration of {@link ActorDetails} (beam group 201, id 18), for
 * {@link com.calnolio.actor.objectbase._ScottysAgent}.
 */
public final class _ScottysDefs {
    private _ScottysDefs() {
    }

    public static BeamableDef<?> load() {
        return ScottysAgent.register(ActorDetails.BEAM_INFO, "ObjectbaseActorRegistryApi$ActorDetails")
                .field(0, "address", ActorAddress.BEAM_INFO.type)
                .field(0, "actorTypeId", Types.STRING)
                .field(0, "uniqueHandle", Types.LONG)
                .read(ActorDetails::new).write(ActorDetails::$write);
    }
}
