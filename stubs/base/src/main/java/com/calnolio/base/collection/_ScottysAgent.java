// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.util.List;
import java.util.stream.LongStream;

/** The collections' agent (group 101): delegates to the agents of the list, listset, map, set, solo and tree packages. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    private static final List<ScottysAgent> AGENTS = List.of(new com.calnolio.base.collection.list._ScottysAgent(),
            new com.calnolio.base.collection.listset._ScottysAgent(),
            new com.calnolio.base.collection.map._ScottysAgent(), new com.calnolio.base.collection.set._ScottysAgent(),
            new com.calnolio.base.collection.solo._ScottysAgent(), new com.calnolio.base.collection.tree._ScottysAgent());

    @Override
    public long[] getManagedBeamIds() {
        return AGENTS.stream().flatMapToLong(a -> LongStream.of(a.getManagedBeamIds())).toArray();
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        for (ScottysAgent agent : AGENTS) {
            BeamableDef<?> def = agent.load(beamId);
            if (def != null) {
                return def;
            }
        }
        return null;
    }
}
