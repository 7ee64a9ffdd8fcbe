// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of a single long. */
public interface RLong extends RCollection {
    long get();

    void onChanged(Consumer<? super LongChangeEvent> listener);

    void offChanged(Consumer<? super LongChangeEvent> listener);
}
