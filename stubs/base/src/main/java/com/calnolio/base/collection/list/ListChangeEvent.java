// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.ChangeEvent;

/** The range [index, index + oldElements.size()) was replaced by newElements. */
public interface ListChangeEvent<E> extends ChangeEvent<RList<E>, ListChangeEventReplication<E>> {
    int index();

    RList<E> oldElements();

    RList<E> newElements();

    /** An event that replaces a copy's whole content by source's (revision: source's). */
    static <E> ListChangeEvent<E> fullState(RList<E> source, int knownRevision) {
        return new ListEvent<>(source, knownRevision, source.revision(), 0, IList.of(), IList.ofAll(source), true);
    }
}
