// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of an optional value. */
public interface ROptional<T> extends RCollection {
    boolean isPresent();

    /** @throws java.util.NoSuchElementException if empty */
    T get();

    T getOrNull();

    void onChanged(Consumer<? super OptionalChangeEvent<T>> listener);

    void offChanged(Consumer<? super OptionalChangeEvent<T>> listener);
}
