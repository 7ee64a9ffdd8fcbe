// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IList;

import java.util.function.Consumer;

/** Read view of a tree: an immutable root node (null while empty). */
public interface RTree<E> extends RCollection {
    Node<E> root();

    void onTreeChanged(Consumer<? super TreeChangeEvent<E>> listener);

    void offTreeChanged(Consumer<? super TreeChangeEvent<E>> listener);

    /** An immutable node: a value and its children. */
    record Node<E>(E value, IList<Node<E>> children) {
    }
}
