// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.listset;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.sugar.DuplicateElementException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Writable list without duplicates; inject refuses a present element. Beamed like WList. */
public final class WListSet<E> extends WList<E> implements RListSet<E> {
    public static final BeamInfo<WListSet> BEAM_INFO = BeamInfo.of(WListSet.class, 101, 8);

    private WListSet() {
    }

    WListSet(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    public static <E> WListSet<E> of() {
        return new WListSet<>();
    }

    @Override
    public void inject(E element) {
        if (contains(element)) {
            throw new DuplicateElementException("Element already present: " + element);
        }
        super.inject(element);
    }

    /** Appends the elements that are not present yet. */
    public void presentAll(Iterable<? extends E> source) {
        for (E element : source) {
            if (!contains(element)) {
                super.inject(element);
            }
        }
    }

    /** Removes the elements that are present and ignores the others. */
    public void absentAll(Iterable<?> source) {
        Set<Object> absent = new HashSet<>();
        source.forEach(absent::add);
        extractIf(absent::contains);
    }
}
