// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The boolean changed from oldValue to newValue. */
public interface BooleanChangeEvent extends ChangeEvent<RBoolean, BooleanChangeEventReplication> {
    boolean newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static BooleanChangeEvent fullState(RBoolean source, int knownRevision) {
        return new SoloEvents.BooleanEvent(source, knownRevision, source.revision(), source.isTrue(), source.isTrue());
    }
}
