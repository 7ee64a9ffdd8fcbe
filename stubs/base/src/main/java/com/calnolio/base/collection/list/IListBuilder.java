// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.List;

/** Collects elements for an IList. */
public final class IListBuilder<E> {
    private final List<E> elements = new ArrayList<>();

    private IListBuilder() {
    }

    public static <E> IListBuilder<E> of() {
        return new IListBuilder<>();
    }

    public void inject(E element) {
        elements.add(element);
    }

    public IList<E> build() {
        return new IList<>(new ArrayList<>(elements));
    }
}
