// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.ChangeEvent;

/** The root changed from oldRoot to newRoot. */
public interface TreeChangeEvent<E> extends ChangeEvent<RTree<E>, TreeChangeEventReplication<E>> {
    RTree.Node<E> newRoot();

    /** An event that sets a copy to source's content (revision: source's). */
    static <E> TreeChangeEvent<E> fullState(RTree<E> source, int knownRevision) {
        return new TreeEvent<>(source, knownRevision, source.revision(), source.root(), source.root());
    }
}
