// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.ListenableBase;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.sugar.DuplicateElementException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/** Writable set (insertion order); inject fires INJECT, extract fires EXTRACT events. Beamed as its elements, with one element writer/reader. */
public final class WSet<E> extends ListenableBase<SetChangeEvent<E>> implements RSet<E>, BeamableObject {
    public static final BeamInfo<WSet> BEAM_INFO = BeamInfo.of(WSet.class, 101, 7);
    private final LinkedHashSet<E> set = new LinkedHashSet<>();

    private WSet() {
    }

    WSet(BeamableObjectReader reader) throws IOException {
        reader.position("elements").<LinkedHashSet<E>, E>readSequence(size -> set, LinkedHashSet::add, s -> s, reader.param(0));
    }

    static void $write(WSet<?> set, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        writer.writeSequence(set.size(), set.iterator(), GenericWriter.param(params, 0));
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    public static <E> WSet<E> of() {
        return new WSet<>();
    }

    /** A set holding the source's elements (duplicates in source are dropped). */
    public static <E> WSet<E> ofAll(Iterable<? extends E> source) {
        WSet<E> result = new WSet<>();
        source.forEach(result::present);
        return result;
    }

    /** @throws DuplicateElementException if the element is present */
    public void inject(E element) throws DuplicateElementException {
        if (set.contains(element)) {
            throw new DuplicateElementException("Element already present: " + element);
        }
        present(element);
    }

    public void injectAll(Iterable<? extends E> source) throws DuplicateElementException {
        source.forEach(this::inject);
    }

    /** @throws NoSuchElementException if the element is absent */
    public void extract(E element) {
        if (!set.contains(element)) {
            throw new NoSuchElementException("No such element: " + element);
        }
        absent(element);
    }

    /** Adds the element unless it is present. */
    public void present(E element) {
        update(List.of(), Collections.singletonList(element), SetChangeEvent.Type.INJECT, LOCAL);
    }

    /** Removes the element if it is present. */
    public void absent(E element) {
        update(Collections.singletonList(element), List.of(), SetChangeEvent.Type.EXTRACT, LOCAL);
    }

    /** Applies an event from any set: works from the event's elements alone. */
    public void apply(SetChangeEvent<E> event) {
        boolean replace = event.type() == SetChangeEvent.Type.REPLACE;
        update(replace ? set : event.oldElements(), event.newElements(), event.type(), event.newRevision());
    }

    private void update(Iterable<? extends E> remove, Iterable<? extends E> add, SetChangeEvent.Type type, int newRevision) {
        List<E> removed = new ArrayList<>();
        for (E element : IList.ofAll(remove)) {
            if (set.remove(element)) {
                removed.add(element);
            }
        }
        List<E> added = new ArrayList<>();
        for (E element : add) {
            if (set.add(element)) {
                added.add(element);
            }
        }
        if (removed.isEmpty() && added.isEmpty()) {
            catchUp(newRevision);
        } else {
            changed(newRevision, (o, n) -> new SetEvent<>(this, o, n, type, IList.ofAll(removed), IList.ofAll(added)));
        }
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public ObjectIterator<E> iterator() {
        return ObjectIterator.of(Collections.unmodifiableSet(set).iterator());
    }

    @Override
    public void onSetChanged(Consumer<? super SetChangeEvent<E>> listener) {
        listen(listener);
    }

    @Override
    public void offSetChanged(Consumer<? super SetChangeEvent<E>> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
