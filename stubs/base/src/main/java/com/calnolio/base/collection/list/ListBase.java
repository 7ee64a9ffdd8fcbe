// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.ListenableBase;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Read side shared by WList and IList, and their beamed form: the elements, with one element writer/reader. */
abstract class ListBase<E> extends ListenableBase<ListChangeEvent<E>> implements RList<E> {
    final List<E> elements;

    ListBase(List<E> elements) {
        this.elements = elements;
    }

    ListBase(BeamableObjectReader reader) throws IOException {
        this(reader.position("elements").<List<E>, E>readSequence(ArrayList::new, List::add, l -> l, reader.param(0)));
    }

    static void $write(ListBase<?> list, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        writer.writeSequence(list.size(), list.iterator(), GenericWriter.param(params, 0));
    }

    @Override
    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public ObjectIterator<E> iterator() {
        return ObjectIterator.of(Collections.unmodifiableList(elements).iterator());
    }

    @Override
    public void onListChanged(Consumer<? super ListChangeEvent<E>> listener) {
        listen(listener);
    }

    @Override
    public void offListChanged(Consumer<? super ListChangeEvent<E>> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
