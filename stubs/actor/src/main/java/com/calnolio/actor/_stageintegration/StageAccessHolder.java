// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import java.util.Iterator;
import java.util.ServiceLoader;

/** Finds the stage's StageAccess once. */
final class StageAccessHolder {

    static final StageAccess INSTANCE = find();

    private StageAccessHolder() {
    }

    private static StageAccess find() {
        Iterator<StageAccess> found = ServiceLoader.load(StageAccess.class, StageAccess.class.getClassLoader()).iterator();
        if (found.hasNext()) {
            return found.next();
        }
        throw new IllegalStateException("No StageAccess service found");
    }
}
