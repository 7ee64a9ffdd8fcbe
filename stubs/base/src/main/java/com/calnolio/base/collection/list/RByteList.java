// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.BCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

/** Read view of a list of byte values. */
public interface RByteList extends BCollection {
    <T> ObjectIterable<T> mapToObject(ByteFunction<? extends T> function);

    @FunctionalInterface
    interface ByteFunction<T> {
        T apply(byte value);
    }
}
