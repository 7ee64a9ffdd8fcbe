// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.RCollection;

import java.util.function.Consumer;

/** Read view of a single boolean. */
public interface RBoolean extends RCollection {
    boolean isTrue();

    void onChanged(Consumer<? super BooleanChangeEvent> listener);

    void offChanged(Consumer<? super BooleanChangeEvent> listener);
}
