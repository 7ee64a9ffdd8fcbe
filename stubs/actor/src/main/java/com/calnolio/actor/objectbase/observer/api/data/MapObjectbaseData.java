// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;

/**
 * Stands for a map of the objectbase; its content is read page by page.
 */
public final class MapObjectbaseData extends AbstractAddressableObjectbaseData {
    public static final BeamInfo<MapObjectbaseData> BEAM_INFO = BeamInfo.of(MapObjectbaseData.class, 201, 5);

    public MapObjectbaseData(RMap<?, ?> map, long id) {
        super(id);
    }

    MapObjectbaseData(BeamableObjectReader reader) throws IOException {
        super(reader);
    }

    static void $write(MapObjectbaseData data, ValueWriter writer) throws IOException {
        AbstractAddressableObjectbaseData.$write(data, writer);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }
}
