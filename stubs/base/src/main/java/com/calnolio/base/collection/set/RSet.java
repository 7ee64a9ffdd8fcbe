// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.function.Consumer;

/** Read view of a set; iterates in insertion order. */
public interface RSet<E> extends RCollection, ObjectIterable<E> {
    int size();

    boolean contains(Object element);

    void onSetChanged(Consumer<? super SetChangeEvent<E>> listener);

    void offSetChanged(Consumer<? super SetChangeEvent<E>> listener);
}
