// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.BCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.function.DoubleFunction;

/** Read view of a list of double values. */
public interface RDoubleList extends BCollection {
    <T> ObjectIterable<T> mapToObject(DoubleFunction<? extends T> function);
}
