// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.ListenableBase;
import com.calnolio.base.collection.iterate.ObjectIterator;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Read side shared by WList and IList. */
abstract class ListBase<E> extends ListenableBase<ListChangeEvent<E>> implements RList<E> {
    final List<E> elements;

    ListBase(List<E> elements) {
        this.elements = elements;
    }

    @Override
    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public ObjectIterator<E> iterator() {
        return ObjectIterator.of(Collections.unmodifiableList(elements).iterator());
    }

    @Override
    public void onListChanged(Consumer<? super ListChangeEvent<E>> listener) {
        listen(listener);
    }

    @Override
    public void offListChanged(Consumer<? super ListChangeEvent<E>> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
