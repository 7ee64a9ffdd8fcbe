// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

/**
 * A detached, beamable view of a value found in an objectbase. It never holds the live object.
 */
public abstract class ObjectbaseData implements Beamable {
    public static final BeamInfo<ObjectbaseData> BEAM_INFO = BeamInfo.ofAbstract(ObjectbaseData.class, 201, 1);

    ObjectbaseData() {
    }
}
