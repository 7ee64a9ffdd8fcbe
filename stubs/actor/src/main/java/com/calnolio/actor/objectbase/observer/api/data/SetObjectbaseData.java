// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/**
 * Stands for a set of the objectbase; its content is read page by page.
 */
public final class SetObjectbaseData extends AbstractAddressableObjectbaseData {
    public static final BeamInfo<SetObjectbaseData> BEAM_INFO = BeamInfo.of(SetObjectbaseData.class, 201, 6);

    public SetObjectbaseData(RSet<?> set, long id) {
        super(id);
    }

    SetObjectbaseData(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    static void $write(SetObjectbaseData data, ValueWriter writer) throws IOException {
        AbstractAddressableObjectbaseData.$write(data, writer);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
