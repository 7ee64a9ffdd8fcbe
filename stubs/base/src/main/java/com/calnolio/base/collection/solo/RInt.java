// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of a single int. */
public interface RInt extends RCollection {
    int get();

    void onChanged(Consumer<? super IntChangeEvent> listener);

    void offChanged(Consumer<? super IntChangeEvent> listener);
}
