// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

import com.calnolio.base.collection.solo.RBoolean;

/** Read view of an observable collection. */
public interface RCollection extends BCollection {
    /** Starts at 0 and rises with every effective change. */
    int revision();

    /** True while a change listener of this collection is attached. */
    boolean hasListeners();

    /** One stable solo per collection that follows hasListeners(). */
    RBoolean hasListenersAsSolo();
}
