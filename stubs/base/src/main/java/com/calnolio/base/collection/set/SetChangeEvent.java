// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.list.IList;

/** oldElements were removed and newElements added; REPLACE replaces the whole content (full state). */
public interface SetChangeEvent<E> extends ChangeEvent<RSet<E>, SetChangeEventReplication<E>> {
    enum Type { INJECT, EXTRACT, REPLACE }

    Type type();

    IList<E> oldElements();

    IList<E> newElements();

    /** An event that replaces a copy's whole content by source's (revision: source's). */
    static <E> SetChangeEvent<E> fullState(RSet<E> source, int knownRevision) {
        return new SetEvent<>(source, knownRevision, source.revision(), Type.REPLACE, IList.of(), IList.ofAll(source));
    }
}
