// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/** Identifies an actor API (see ActorApiId), optionally for one named service. A value. */
public final class ClassId implements Beamable {

    public static final BeamInfo<ClassId> BEAM_INFO = BeamInfo.of(ClassId.class, 200, 5);

    private final int vendorId;
    private final int classId;
    private final @Nullable String serviceName;

    private ClassId(int vendorId, int classId, @Nullable String serviceName) {
        this.vendorId = vendorId;
        this.classId = classId;
        this.serviceName = serviceName;
    }

    public static ClassId of(int vendorId, int classId) {
        return new ClassId(vendorId, classId, null);
    }

    public ClassId withServiceName(@Nullable String serviceName) {
        return new ClassId(vendorId, classId, serviceName);
    }

    public int vendorId() {
        return vendorId;
    }

    public int classId() {
        return classId;
    }

    public @Nullable String serviceName() {
        return serviceName;
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassId c && vendorId == c.vendorId && classId == c.classId
                && Objects.equals(serviceName, c.serviceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendorId, classId, serviceName);
    }

    @Override
    public String toString() {
        return vendorId + "," + classId + (serviceName == null ? "" : "#" + serviceName);
    }
}
