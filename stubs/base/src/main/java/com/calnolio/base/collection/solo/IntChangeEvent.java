// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The int changed from oldValue to newValue. */
public interface IntChangeEvent extends ChangeEvent<RInt, IntChangeEventReplication> {
    int newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static IntChangeEvent fullState(RInt source, int knownRevision) {
        return new SoloEvents.IntEvent(source, knownRevision, source.revision(), source.get(), source.get());
    }
}
