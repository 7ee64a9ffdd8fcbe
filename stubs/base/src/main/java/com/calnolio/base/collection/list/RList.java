// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.function.Consumer;

/** Read view of an ordered list. */
public interface RList<E> extends RCollection, ObjectIterable<E> {
    int size();

    boolean contains(Object element);

    void onListChanged(Consumer<? super ListChangeEvent<E>> listener);

    void offListChanged(Consumer<? super ListChangeEvent<E>> listener);
}
