// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * One page of a collection: some of its elements and the size of the whole collection. Beamed with
 * one element writer / reader as its generic parameter.
 */
public final class PartialList<T> implements Beamable {
    @SuppressWarnings("rawtypes")
    public static final BeamInfo<PartialList> BEAM_INFO = BeamInfo.of(PartialList.class, 201, 17);

    private final IList<T> elements;
    private final int totalSize;

    public PartialList(IList<T> elements, int totalSize) {
        this.elements = Objects.requireNonNull(elements);
        this.totalSize = totalSize;
    }

    PartialList(BeamableObjectReader reader) throws IOException {
        final GenericReader<T> elementReader = reader.param(0);
        final ValueReader r = reader.position("totalSize");
        this.totalSize = r.readInt();
        final int count = r.readInt();
        final IListBuilder<T> builder = IListBuilder.of();
        for (int i = 0; i < count; i++) {
            builder.inject(elementReader.read(r));
        }
        this.elements = builder.build();
    }

    static <T> void $write(PartialList<T> list, ValueWriter writer, GenericWriter<?>[] params) throws IOException {
        final GenericWriter<T> elementWriter = GenericWriter.param(params, 0);
        writer.writeInt(list.totalSize).writeInt(list.elements.size());
        for (T element : list.elements) {
            elementWriter.write(writer, element);
        }
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartialList && ((PartialList<?>) o).totalSize == totalSize
                && ((PartialList<?>) o).elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elements, totalSize);
    }

    @Override
    public String toString() {
        return "PartialList{" + elements + " of " + totalSize + "}";
    }
}
