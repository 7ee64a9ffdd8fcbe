// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.observer.api.data;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;

import org.jetbrains.annotations.Nullable;

/**
 * The Scotty registrations of this package (beam group 201, ids 1 to 17), for
 * {@link com.calnolio.actor.objectbase._ScottysAgent}.
 */
public final class _ScottysDefs {
    private _ScottysDefs() {
    }

    @SuppressWarnings("unchecked")
    public static @Nullable BeamableDef<?> load(int id) {
        switch (id) {
            case 1:
                return ScottysAgent.register(ObjectbaseData.BEAM_INFO, "ObjectbaseData");
            case 2:
                return ScottysAgent.register(AbstractAddressableObjectbaseData.BEAM_INFO, "AbstractAddressableObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "id", Types.LONG);
            case 3:
                return ScottysAgent.register(DefaultObjectbaseData.BEAM_INFO, "DefaultObjectbaseData")
                        .superClass(AbstractAddressableObjectbaseData.BEAM_INFO.beamId())
                        .read(DefaultObjectbaseData::new).write(DefaultObjectbaseData::$write);
            case 4:
                return ScottysAgent.register(ListObjectbaseData.BEAM_INFO, "ListObjectbaseData")
                        .superClass(AbstractAddressableObjectbaseData.BEAM_INFO.beamId())
                        .read(ListObjectbaseData::new).write(ListObjectbaseData::$write);
            case 5:
                return ScottysAgent.register(MapObjectbaseData.BEAM_INFO, "MapObjectbaseData")
                        .superClass(AbstractAddressableObjectbaseData.BEAM_INFO.beamId())
                        .read(MapObjectbaseData::new).write(MapObjectbaseData::$write);
            case 6:
                return ScottysAgent.register(SetObjectbaseData.BEAM_INFO, "SetObjectbaseData")
                        .superClass(AbstractAddressableObjectbaseData.BEAM_INFO.beamId())
                        .read(SetObjectbaseData::new).write(SetObjectbaseData::$write);
            case 7:
                return ScottysAgent.register(NullObjectbaseData.BEAM_INFO, "NullObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .read(NullObjectbaseData::new).write((data, writer) -> { });
            case 8:
                return ScottysAgent.register(NoLongerPresentObjectbaseData.BEAM_INFO, "NoLongerPresentObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .read(NoLongerPresentObjectbaseData::new).write((data, writer) -> { });
            case 9:
                return ScottysAgent.register(StringObjectbaseData.BEAM_INFO, "StringObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.nullable(Types.STRING))
                        .read(StringObjectbaseData::new).write(StringObjectbaseData::$write);
            case 10:
                return ScottysAgent.register(LongObjectbaseData.BEAM_INFO, "LongObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.LONG)
                        .read(LongObjectbaseData::new).write(LongObjectbaseData::$write);
            case 11:
                return ScottysAgent.register(IntObjectbaseData.BEAM_INFO, "IntObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.INT)
                        .read(IntObjectbaseData::new).write(IntObjectbaseData::$write);
            case 12:
                return ScottysAgent.register(DoubleObjectbaseData.BEAM_INFO, "DoubleObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.DOUBLE)
                        .read(DoubleObjectbaseData::new).write(DoubleObjectbaseData::$write);
            case 13:
                return ScottysAgent.register(BooleanObjectbaseData.BEAM_INFO, "BooleanObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.BOOLEAN)
                        .read(BooleanObjectbaseData::new).write(BooleanObjectbaseData::$write);
            case 14:
                return ScottysAgent.register(ByteObjectbaseData.BEAM_INFO, "ByteObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "value", Types.BYTE)
                        .read(ByteObjectbaseData::new).write(ByteObjectbaseData::$write);
            case 15:
                return ScottysAgent.register(EnumObjectbaseData.BEAM_INFO, "EnumObjectbaseData")
                        .superClass(ObjectbaseData.BEAM_INFO.beamId())
                        .field(0, "enumType", Types.STRING).field(0, "name", Types.STRING)
                        .read(EnumObjectbaseData::new).write(EnumObjectbaseData::$write);
            case 16:
                return ScottysAgent.register(ObjectbaseDataPair.BEAM_INFO, "ObjectbaseDataPair")
                        .field(0, "key", ObjectbaseData.BEAM_INFO.type)
                        .field(0, "value", ObjectbaseData.BEAM_INFO.type)
                        .field(0, "index", Types.LONG)
                        .read(ObjectbaseDataPair::new).write(ObjectbaseDataPair::$write);
            case 17:
                return ScottysAgent.register(PartialList.BEAM_INFO, "PartialList")
                        .field(0, "totalSize", Types.INT)
                        .read(PartialList::new)
                        .writeGeneric((list, writer, params) -> PartialList.$write(list, writer, params));
            default:
                return null;
        }
    }
}
