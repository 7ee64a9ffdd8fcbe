// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The object changed from oldValue to newValue. */
public interface ObjectChangeEvent<T> extends ChangeEvent<RObject<T>, ObjectChangeEventReplication<T>> {
    T newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static <T> ObjectChangeEvent<T> fullState(RObject<T> source, int knownRevision) {
        return new SoloEvents.ObjectEvent<>(source, knownRevision, source.revision(), source.get(), source.get());
    }
}
