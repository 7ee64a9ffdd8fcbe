// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.BCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

/** Read view of a list of boolean values. */
public interface RBooleanList extends BCollection {
    <T> ObjectIterable<T> mapToObject(BooleanFunction<? extends T> function);

    @FunctionalInterface
    interface BooleanFunction<T> {
        T apply(boolean value);
    }
}
