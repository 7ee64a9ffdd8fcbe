// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the beamables of the objectbase packages (beam group 201): ids 1 to 17 are the observer
 * data classes, id 18 is ObjectbaseActorRegistryApi.ActorDetails.
 */
public final class _ScottysAgent implements ScottysAgent {
    private static final int GROUP = 201;
    private static final int COUNT = 18;

    @Override
    public long[] getManagedBeamIds() {
        final long[] ids = new long[COUNT];
        for (int i = 0; i < COUNT; i++) {
            ids[i] = ((long) GROUP << 32) | (i + 1);
        }
        return ids;
    }

    @Override
    public @Nullable BeamableDef<?> load(long beamId) {
        final int[] parts = ScottysAgent.splitBeamId(beamId);
        if (parts[0] != GROUP) {
            return null;
        }
        if (parts[1] == COUNT) {
            return com.calnolio.actor.objectbase.observer.registry._ScottysDefs.load();
        }
        return com.calnolio.actor.objectbase.observer.api.data._ScottysDefs.load(parts[1]);
    }
}
