/*
 * Defines how three response types under class id 779 are serialized: a success response holding a
 * byte-list return value, a failure response holding a failure, and their shared base, which
 * extends the targeted message and adds a nullable uuid subscriber id. getManagedBeamIds lists the
 * packed ids, and load takes one of them, splits it into class and type parts, and builds the
 * matching definition.
 */
package com.calnolio.actor_stage.message._response;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage.message._internal.TargetedMessage;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
  @Override
  public long[] getManagedBeamIds() {
    // Shift binds tighter than |, so each id is 779 in the upper 32 bits with the type number in
    // the lower bits, e.g. 779L << 32 | 3361 = 3345779526945.
    return new long[] {
        779L << 32 | 3361,

        779L << 32 | 3839,

        779L << 32 | 3876
    };
  }

  @Override
  public BeamableDef<?> load(long id) {
    int[] unpackedId = ScottysAgent.splitBeamId(id);
    int classId = unpackedId[0];
    int typeId = unpackedId[1];

    if (classId == 779) {
      switch (typeId) {
        case 3361:
          return ScottysAgent.register(ResponseOK.BEAM_INFO, "ResponseOK")
              .superClass(BeamableResponse.BEAM_INFO.beamId())
              .field(0, "returnValue", IByteList.BEAM_INFO.type)
              .read(ResponseOK::new)
              .write(ResponseOK::$write);
        case 3839:
          return ScottysAgent.register(ResponseFailed.BEAM_INFO, "ResponseFailed")
              .superClass(BeamableResponse.BEAM_INFO.beamId())
              .field(0, "failure", Failure.BEAM_INFO.type)
              .read(ResponseFailed::new)
              .write(ResponseFailed::$write);
        case 3876:
          // The base definition registers no reader or writer, unlike the two subclasses.
          return ScottysAgent.register(BeamableResponse.BEAM_INFO, "BeamableResponse")
              .superClass(TargetedMessage.BEAM_INFO.beamId())
              .field(1, "subscriberId", Types.nullable(Uuid.BEAM_INFO.type));
      }
    }
    // Reached for any other class id or an unlisted type id under 779.
    return null;
  }
}
