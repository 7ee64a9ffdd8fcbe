/*
 * The transferable form of ObserveAcknowledge, holding only the revision int. It is written as a
 * single int by $write and read back by the reader constructor, and restore pairs the revision
 * with a collection on the receiving side.
 */
package com.calnolio.actor_stage._observe;

import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

@EnhancedBySuperJava
public final class ObserveAcknowledgeReplication extends FacelessBeamableValue
        implements ChangeEventReplication {

    /**
     * Registers the type with its two identifiers, which serve beamId and the validation of each
     * instance.
     */
    public static final BeamInfo<ObserveAcknowledgeReplication> BEAM_INFO = BeamInfo.of(ObserveAcknowledgeReplication.class,
            779, 5848);

    private final int revision;

    @EnhancedBySuperJava
    public ObserveAcknowledgeReplication(int revision) {
        super();
        this.revision = revision;
        // Validation runs after the field is set, so it sees the complete instance.
        BEAM_INFO.validate(this);
    }

    public ObserveAcknowledge restore(RCollection collection) {
        return new ObserveAcknowledge(collection, this.revision);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ObserveAcknowledgeReplication other = (ObserveAcknowledgeReplication) o;
            return revision == other.revision;
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(revision);
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected ObserveAcknowledgeReplication(BeamableObjectReader reader) throws IOException {
        super(reader);
        // Reads the int stored under the position "revision"; this must stay in step with the
        // single writeInt in $write.
        this.revision = reader.position("revision").readInt();
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(ObserveAcknowledgeReplication replication, ValueWriter writer) throws IOException {
        // The revision is the only value written; a new field has to be added both here and in the
        // reader constructor.
        writer.writeInt(replication.revision);
    }
}
