/*
 * Registers MultipleFailureReason with the beam system. getManagedBeamIds lists the one id this
 * agent serves. load turns that id into a definition naming the class, its superclass, and its
 * single failures field typed as a map of strings to Failure, plus the reader constructor and
 * $write used for decoding and encoding.
 */
package com.calnolio.actor_stage.failure;

import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentDeeplyImmutableBeamableValue;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    public long[] getManagedBeamIds() {
        return new long[] {
            3345779529405L
        };
    }

    public BeamableDef<?> load(long beamId) {
        // load answers only when the split parts are 779 and 5821, the pair given to
        // MultipleFailureReason.BEAM_INFO; an id with other parts falls through to null.
        final int[] parts = ScottysAgent.splitBeamId(beamId);
        switch (parts[0]) {
            case 779 -> {
                switch (parts[1]) {
                    case 5821 -> {
                        return ScottysAgent
                            .register(MultipleFailureReason.BEAM_INFO, "MultipleFailureReason")
                            .superClass(PersistentDeeplyImmutableBeamableValue.BEAM_INFO.beamId())
                            .field(0, "failures", Types.generified(IMap.BEAM_INFO.type, new Type[]{Types.STRING, Failure.BEAM_INFO.type}))
                            .read(MultipleFailureReason::new)
                            .write((reason, writer) -> MultipleFailureReason.$write(reason, writer));
                    }
                }
            }
        }
        return null;
    }
}
