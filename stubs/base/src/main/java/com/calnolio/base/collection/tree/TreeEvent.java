// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

/** The event of WTree. */
record TreeEvent<E>(RTree<E> source, int oldRevision, int newRevision, RTree.Node<E> oldRoot,
                    RTree.Node<E> newRoot) implements TreeChangeEvent<E> {
    @Override
    public TreeChangeEventReplication<E> replicate() {
        return new TreeChangeEventReplication<>(newRoot, newRevision);
    }
}
