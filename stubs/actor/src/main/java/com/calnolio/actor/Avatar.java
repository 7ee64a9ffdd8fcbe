// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.Objects;

/** The identity a call runs on behalf of. A value. */
public final class Avatar implements Beamable {

    public static final BeamInfo<Avatar> BEAM_INFO = BeamInfo.of(Avatar.class, 200, 2);

    private final String id;

    private Avatar(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static Avatar of(String id) {
        return new Avatar(id);
    }

    public String id() {
        return id;
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Avatar a && id.equals(a.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Avatar " + id;
    }
}
