// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.Objects;

/**
 * Address of an actor: a path on its stage plus, when seen from another stage, the alias under
 * which that stage is known. Equality and hash code use the path only.
 */
public final class ActorAddress implements Beamable {

    public static final BeamInfo<ActorAddress> BEAM_INFO = BeamInfo.of(ActorAddress.class, 200, 1);

    private final String path;
    private final String remoteStageAlias;

    private ActorAddress(String path, String remoteStageAlias) {
        this.path = Objects.requireNonNull(path, "path");
        this.remoteStageAlias = remoteStageAlias == null ? "" : remoteStageAlias;
    }

    public static ActorAddress of(long id) {
        return new ActorAddress(Long.toString(id), "");
    }

    /** The segments joined with '/'. */
    public static ActorAddress of(String... pathSegments) {
        if (pathSegments.length == 0) {
            throw new IllegalArgumentException("An actor address needs at least one path segment");
        }
        return new ActorAddress(String.join("/", pathSegments), "");
    }

    /** The stage-local identity of the actor. */
    public String path() {
        return path;
    }

    /** The alias of the remote stage the actor lives on; "" for the local stage. */
    public String remoteStageAlias() {
        return remoteStageAlias;
    }

    public boolean isLocalStageAddress() {
        return remoteStageAlias.isEmpty();
    }

    public ActorAddress withRemoteStageAlias(String alias) {
        return new ActorAddress(path, alias);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActorAddress a && path.equals(a.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return remoteStageAlias.isEmpty() ? path : path + "@" + remoteStageAlias;
    }
}
