// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of a single double. */
public interface RDouble extends RCollection {
    double get();

    void onChanged(Consumer<? super DoubleChangeEvent> listener);

    void offChanged(Consumer<? super DoubleChangeEvent> listener);
}
