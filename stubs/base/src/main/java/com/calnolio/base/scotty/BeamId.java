// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** Identifies a beamable type: a group (types id) and a record id, packed as (typesId << 32) | recordId. */
public final class BeamId {
    private final int typesId;
    private final int recordId;

    private BeamId(int typesId, int recordId) {
        this.typesId = typesId;
        this.recordId = recordId;
    }

    public static BeamId of(int typesId, int recordId) {
        return new BeamId(typesId, recordId);
    }

    public long asLong() {
        return ((long) typesId << 32) | (recordId & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeamId && ((BeamId) o).typesId == typesId && ((BeamId) o).recordId == recordId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong());
    }

    @Override
    public String toString() {
        return typesId + "/" + recordId;
    }
}
