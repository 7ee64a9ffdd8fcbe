// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** Snapshot of a list change; removeCount -1 means the whole content. */
public final class ListChangeEventReplication<E> extends FacelessBeamableValue implements ChangeEventReplication {
    public static final BeamInfo<ListChangeEventReplication> BEAM_INFO = BeamInfo.of(ListChangeEventReplication.class, 101, 10);

    private final int index;
    private final int removeCount;
    private final IList<E> elements;
    private final int revision;

    ListChangeEventReplication(int index, int removeCount, IList<E> elements, int revision) {
        this.index = index;
        this.removeCount = removeCount;
        this.elements = elements;
        this.revision = revision;
    }

    /** The event on context: the removed elements are taken from context's current content. */
    public ListChangeEvent<E> restore(RList<E> context) {
        int count = removeCount < 0 ? context.size() : removeCount;
        return new ListEvent<>(context, context.revision(), revision, index,
                IList.ofAll(context.skip(index).limit(count)), elements, removeCount < 0);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    protected ListChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader in = reader.position("index");
        index = in.readInt();
        removeCount = in.readInt();
        revision = in.readInt();
        elements = in.readBeamable(IList.class, reader.param(0));
    }

    protected static void $write(ListChangeEventReplication<?> x, ValueWriter out, GenericWriter<?>[] params) throws IOException {
        out.writeInt(x.index).writeInt(x.removeCount).writeInt(x.revision).writeBeamable(x.elements, params);
    }
}
