// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/** Immutable list, equal by content; beamed with one element writer/reader. */
public final class IList<E> extends ListBase<E> implements Beamable {
    public static final BeamInfo<IList> BEAM_INFO = BeamInfo.of(IList.class, 101, 3);

    IList(List<E> elements) {
        super(elements);
    }

    public static <E> IList<E> of() {
        return new IList<>(List.of());
    }

    @SuppressWarnings("unchecked")
    public static <E> IList<E> ofAll(Iterable<? extends E> source) {
        if (source instanceof IList) {
            return (IList<E>) source;
        }
        List<E> elements = new ArrayList<>();
        source.forEach(elements::add);
        return new IList<>(elements);
    }

    public static <E> Collector<E, ?, IList<E>> collector() {
        return Collectors.collectingAndThen(Collectors.toCollection(ArrayList::new), IList::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IList && elements.equals(((IList<?>) o).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected IList(BeamableObjectReader reader) throws IOException {
        super(reader);
    }
}
