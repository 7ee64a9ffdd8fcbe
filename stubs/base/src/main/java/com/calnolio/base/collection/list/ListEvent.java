// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

/** The event of WList; all: the whole old content is replaced (a full-state event). */
record ListEvent<E>(RList<E> source, int oldRevision, int newRevision, int index, IList<E> oldElements,
                    IList<E> newElements, boolean all) implements ListChangeEvent<E> {
    @Override
    public ListChangeEventReplication<E> replicate() {
        return new ListChangeEventReplication<>(index, all ? -1 : oldElements.size(), newElements, newRevision);
    }
}
