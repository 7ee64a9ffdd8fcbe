// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The long changed from oldValue to newValue. */
public interface LongChangeEvent extends ChangeEvent<RLong, LongChangeEventReplication> {
    long newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static LongChangeEvent fullState(RLong source, int knownRevision) {
        return new SoloEvents.LongEvent(source, knownRevision, source.revision(), source.get(), source.get());
    }
}
