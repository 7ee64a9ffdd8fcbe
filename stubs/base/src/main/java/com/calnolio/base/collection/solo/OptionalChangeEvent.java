// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ChangeEvent;

/** The optional changed from oldValue to newValue (null: empty). */
public interface OptionalChangeEvent<T> extends ChangeEvent<ROptional<T>, OptionalChangeEventReplication<T>> {
    T newValue();

    /** An event that sets a copy to source's value (revision: source's). */
    static <T> OptionalChangeEvent<T> fullState(ROptional<T> source, int knownRevision) {
        return new SoloEvents.OptionalEvent<>(source, knownRevision, source.revision(), source.getOrNull(), source.getOrNull());
    }
}
