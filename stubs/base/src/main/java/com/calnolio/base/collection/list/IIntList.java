// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;

import java.util.Arrays;
import java.util.function.IntFunction;

/** Immutable list of ints. */
public final class IIntList implements RIntList {
    private final int[] values;

    private IIntList(int[] values) {
        this.values = values;
    }

    public static IIntList of(int... values) {
        return new IIntList(values.clone());
    }

    @Override
    public <T> ObjectIterable<T> mapToObject(IntFunction<? extends T> function) {
        return () -> ObjectIterator.of(Arrays.stream(values).<T>mapToObj(function).iterator());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
