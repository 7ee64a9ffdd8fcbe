// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

/** Service that registers the beamable types of a package (found through ServiceLoader). */
public interface ScottysAgent {
    long[] getManagedBeamIds();

    /** The definition for the id, or null if this agent does not manage it. */
    BeamableDef<?> load(long beamId);

    /** {typesId, recordId} of a packed id. */
    static int[] splitBeamId(long beamId) {
        return new int[]{(int) (beamId >>> 32), (int) beamId};
    }

    static <T> BeamableDef<T> register(BeamInfo<T> info, String name) {
        return new BeamableDef<>(info, name);
    }
}
