// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.collection.list.RBooleanList;
import com.calnolio.base.collection.list.RByteList;
import com.calnolio.base.collection.list.RDoubleList;
import com.calnolio.base.collection.list.RIntList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.RLongList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/**
 * Stands for a list of the objectbase; its content is read page by page.
 */
public final class ListObjectbaseData extends AbstractAddressableObjectbaseData {
    public static final BeamInfo<ListObjectbaseData> BEAM_INFO = BeamInfo.of(ListObjectbaseData.class, 201, 4);

    public ListObjectbaseData(RList<?> list, long id) {
        super(id);
    }

    public ListObjectbaseData(RByteList list, long id) {
        super(id);
    }

    public ListObjectbaseData(RBooleanList list, long id) {
        super(id);
    }

    public ListObjectbaseData(RDoubleList list, long id) {
        super(id);
    }

    public ListObjectbaseData(RIntList list, long id) {
        super(id);
    }

    public ListObjectbaseData(RLongList list, long id) {
        super(id);
    }

    ListObjectbaseData(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    static void $write(ListObjectbaseData data, ValueWriter writer) throws IOException {
        AbstractAddressableObjectbaseData.$write(data, writer);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
