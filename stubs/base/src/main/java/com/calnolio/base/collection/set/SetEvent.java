// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.list.IList;

/** The event of WSet. */
record SetEvent<E>(RSet<E> source, int oldRevision, int newRevision, Type type, IList<E> oldElements,
                   IList<E> newElements) implements SetChangeEvent<E> {
    @Override
    public SetChangeEventReplication<E> replicate() {
        return new SetChangeEventReplication<>(type, type == Type.EXTRACT ? oldElements : newElements, newRevision);
    }
}
