// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;

import java.io.IOException;

/**
 * Stands for an object with fields; field n is its n-th field (0-based, superclass fields first).
 */
public final class DefaultObjectbaseData extends AbstractAddressableObjectbaseData {
    public static final BeamInfo<DefaultObjectbaseData> BEAM_INFO = BeamInfo.of(DefaultObjectbaseData.class, 201, 3);

    public DefaultObjectbaseData(long id, BeamableObjectWrapper wrapper) {
        super(id);
    }

    public DefaultObjectbaseData(BeamableObject object, long id) {
        super(id);
    }

    DefaultObjectbaseData(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    static void $write(DefaultObjectbaseData data, ValueWriter writer) throws IOException {
        AbstractAddressableObjectbaseData.$write(data, writer);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
