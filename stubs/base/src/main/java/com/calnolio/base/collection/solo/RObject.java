// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of a single object. */
public interface RObject<T> extends RCollection {
    T get();

    void onChanged(Consumer<? super ObjectChangeEvent<T>> listener);

    void offChanged(Consumer<? super ObjectChangeEvent<T>> listener);
}
