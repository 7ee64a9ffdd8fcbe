// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.ListenableBase;

import java.util.Objects;
import java.util.function.Consumer;

/** Writable tree; each change replaces the root and fires a TreeChangeEvent. */
public final class WTree<E> extends ListenableBase<TreeChangeEvent<E>> implements RTree<E> {
    private Node<E> root;

    private WTree() {
    }

    public static <E> WTree<E> of() {
        return new WTree<>();
    }

    @Override
    public Node<E> root() {
        return root;
    }

    public void set(Node<E> newRoot) {
        put(newRoot, LOCAL);
    }

    public void apply(TreeChangeEvent<E> event) {
        put(event.newRoot(), event.newRevision());
    }

    private void put(Node<E> newRoot, int newRevision) {
        Node<E> oldRoot = root;
        if (Objects.equals(oldRoot, newRoot)) {
            catchUp(newRevision);
        } else {
            root = newRoot;
            changed(newRevision, (o, n) -> new TreeEvent<>(this, o, n, oldRoot, newRoot));
        }
    }

    @Override
    public void onTreeChanged(Consumer<? super TreeChangeEvent<E>> listener) {
        listen(listener);
    }

    @Override
    public void offTreeChanged(Consumer<? super TreeChangeEvent<E>> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return String.valueOf(root);
    }
}
