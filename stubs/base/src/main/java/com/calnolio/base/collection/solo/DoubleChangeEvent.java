// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The double changed from oldValue to newValue. */
public interface DoubleChangeEvent extends ChangeEvent<RDouble, DoubleChangeEventReplication> {
    double newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static DoubleChangeEvent fullState(RDouble source, int knownRevision) {
        return new SoloEvents.DoubleEvent(source, knownRevision, source.revision(), source.get(), source.get());
    }
}
