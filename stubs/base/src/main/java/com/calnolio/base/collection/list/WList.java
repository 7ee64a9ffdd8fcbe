// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Writable list; every change fires a ListChangeEvent (index, oldElements, newElements). Beamed like IList. */
public class WList<E> extends ListBase<E> implements BeamableObject {
    public static final BeamInfo<WList> BEAM_INFO = BeamInfo.of(WList.class, 101, 5);

    protected WList() {
        super(new ArrayList<>());
    }

    protected WList(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    public static <E> WList<E> of() {
        return new WList<>();
    }

    public static <E> WList<E> ofAll(Iterable<? extends E> source) {
        WList<E> list = new WList<>();
        list.injectAll(source);
        return list;
    }

    /** Appends the element. */
    public void inject(E element) {
        replace(size(), 0, Collections.singletonList(element), LOCAL);
    }

    public void injectAll(Iterable<? extends E> source) {
        for (E element : source) {
            inject(element);
        }
    }

    /** Removes every element that matches. */
    public void extractIf(Predicate<? super E> predicate) {
        for (int i = size() - 1; i >= 0; i--) {
            if (predicate.test(elements.get(i))) {
                replace(i, 1, List.of(), LOCAL);
            }
        }
    }

    /** Replaces the whole content in one event (index 0, oldElements = all old, newElements = all new). */
    public void replaceAll(Iterable<? extends E> source) {
        replace(0, size(), source, LOCAL);
    }

    public void apply(ListChangeEvent<E> event) {
        replace(event.index(), event.oldElements().size(), event.newElements(), event.newRevision());
    }

    private void replace(int index, int removeCount, Iterable<? extends E> inserted, int newRevision) {
        List<E> range = elements.subList(index, index + removeCount);
        IList<E> removed = IList.ofAll(range);
        IList<E> added = IList.ofAll(inserted);
        range.clear();
        elements.addAll(index, added.elements);
        if (removed.isEmpty() && added.isEmpty()) {
            catchUp(newRevision);
        } else {
            changed(newRevision, (o, n) -> new ListEvent<>(this, o, n, index, removed, added, false));
        }
    }
}
