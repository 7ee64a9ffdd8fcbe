/*
 * Declares one beamable class, Tally, and teaches Scotty to encode it. getManagedBeamIds reports
 * Tally's single beam id, and load returns its definition for that id and null for any other. The
 * definition lists five fields and supplies a reader and a writer. These must handle the fields in
 * the same order: int count, list names, map scores, set tags, long last.
 */
package com.calnolio.actor_stage.obtest;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.collection.solo.WLong;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;

/** Registers the objectbase root of ObjectbaseTest; Scotty finds it as {@code <package of Tally>._ScottysAgent}. */
public final class _ScottysAgent implements ScottysAgent {
    /**
     * Public mutable fields with empty collections and last at 0, so a freshly built Tally is
     * already a complete value to store or encode.
     */
    public static final class Tally implements BeamableObject {
        /**
         * The beam id built here is the one getManagedBeamIds reports and load compares against;
         * changing it changes both.
         */
        public static final BeamInfo<Tally> BEAM_INFO = BeamInfo.of(Tally.class, 900, 160);
        public int count;
        public WList<String> names = WList.of();
        public WMap<String, Integer> scores = WMap.of();
        public WSet<String> tags = WSet.of();
        /**
         * Encoded as a plain long and rebuilt with WLong.of on read, so only the value crosses the
         * wire, not this wrapper instance.
         */
        public WLong last = WLong.of(0);

        @Override
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }
    }

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{Tally.BEAM_INFO.beamId().asLong()};
    }

    @Override
    @SuppressWarnings("unchecked")
    public BeamableDef<?> load(long id) {
        // Any id other than Tally's gives null. The writer chain emits fields in declaration order
        // without names, so reordering the field list, the reads or the writes alone would
        // misalign them.
        return id != Tally.BEAM_INFO.beamId().asLong() ? null : ScottysAgent.register(Tally.BEAM_INFO, "Tally")
                .field(0, "count", Types.INT).field(0, "names", Types.of(WList.class)).field(0, "scores", Types.of(WMap.class))
                .field(0, "tags", Types.of(WSet.class)).field(0, "last", Types.LONG).read(r -> {
                    Tally t = new Tally();
                    t.count = r.position("count").readInt();
                    t.names = r.position("names").readBeamable(WList.class);
                    t.scores = r.position("scores").readBeamable(WMap.class);
                    t.tags = r.position("tags").readBeamable(WSet.class);
                    // The long is read raw and wrapped again, mirroring the writer's t.last.get().
                    t.last = WLong.of(r.position("last").readLong());
                    return t;
                }).write((t, w) -> w.writeInt(t.count).writeBeamable(t.names).writeBeamable(t.scores)
                        .writeBeamable(t.tags).writeLong(t.last.get()));
    }
}
