// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/** Snapshot of a tree change: the whole new root and the revision. */
public final class TreeChangeEventReplication<E> extends FacelessBeamableValue implements ChangeEventReplication {
    public static final BeamInfo<TreeChangeEventReplication> BEAM_INFO = BeamInfo.of(TreeChangeEventReplication.class, 101, 13);

    private final RTree.Node<E> root;
    private final int revision;

    TreeChangeEventReplication(RTree.Node<E> root, int revision) {
        this.root = root;
        this.revision = revision;
    }

    public TreeChangeEvent<E> restore(RTree<E> context) {
        return new TreeEvent<>(context, context.revision(), revision, context.root(), root);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    protected TreeChangeEventReplication(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader in = reader.position("revision");
        revision = in.readInt();
        root = readNode(in, reader.param(0));
    }

    protected static void $write(TreeChangeEventReplication<?> x, ValueWriter out, GenericWriter<?>[] params) throws IOException {
        writeNode(out.writeInt(x.revision), x.root, GenericWriter.param(params, 0));
    }

    private static void writeNode(ValueWriter out, RTree.Node<?> node, GenericWriter<Object> elementWriter) throws IOException {
        out.writeBoolean(node != null);
        if (node != null) {
            elementWriter.write(out, node.value());
            out.writeInt(node.children().size());
            for (RTree.Node<?> child : node.children()) {
                writeNode(out, child, elementWriter);
            }
        }
    }

    private static <E> RTree.Node<E> readNode(ValueReader in, GenericReader<E> elementReader) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        E value = elementReader.read(in);
        IListBuilder<RTree.Node<E>> children = IListBuilder.of();
        for (int i = in.readInt(); i > 0; i--) {
            children.inject(readNode(in, elementReader));
        }
        return new RTree.Node<>(value, children.build());
    }
}
