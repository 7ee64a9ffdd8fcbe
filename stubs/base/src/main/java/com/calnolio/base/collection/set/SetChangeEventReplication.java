// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** Snapshot of a set change: its type and the injected, extracted or (REPLACE) all elements. */
public final class SetChangeEventReplication<E> extends FacelessBeamableValue implements ChangeEventReplication {
    public static final BeamInfo<SetChangeEventReplication> BEAM_INFO = BeamInfo.of(SetChangeEventReplication.class, 101, 11);

    private final SetChangeEvent.Type type;
    private final IList<E> elements;
    private final int revision;

    SetChangeEventReplication(SetChangeEvent.Type type, IList<E> elements, int revision) {
        this.type = type;
        this.elements = elements;
        this.revision = revision;
    }

    public SetChangeEvent<E> restore(RSet<E> context) {
        IList<E> old = type == SetChangeEvent.Type.EXTRACT ? elements
                : type == SetChangeEvent.Type.REPLACE ? IList.ofAll(context) : IList.of();
        return new SetEvent<>(context, context.revision(), revision, type, old,
                type == SetChangeEvent.Type.EXTRACT ? IList.of() : elements);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    protected SetChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader in = reader.position("type");
        type = SetChangeEvent.Type.values()[in.readInt()];
        revision = in.readInt();
        elements = in.readBeamable(IList.class, reader.param(0));
    }

    protected static void $write(SetChangeEventReplication<?> x, ValueWriter out, GenericWriter<?>[] params) throws IOException {
        out.writeInt(x.type.ordinal()).writeInt(x.revision).writeBeamable(x.elements, params);
    }
}
