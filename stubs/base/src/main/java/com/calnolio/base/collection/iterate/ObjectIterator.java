// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.iterate;

import java.util.Iterator;

/** Iterator over a collection's elements. */
public interface ObjectIterator<E> extends Iterator<E> {
    static <E> ObjectIterator<E> of(Iterator<? extends E> iterator) {
        return new ObjectIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return iterator.next();
            }
        };
    }
}
