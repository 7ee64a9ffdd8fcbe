/*
 * A change event that carries only a revision of a collection and no actual change, so old and new
 * revision are the same value. Replicating it keeps just the revision, and
 * ObserveAcknowledgeReplication.restore rebuilds it for a given collection.
 */
package com.calnolio.actor_stage._observe;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ObserveAcknowledge implements
        ChangeEvent<RCollection, ObserveAcknowledgeReplication> {

    private final RCollection collection;
    private final int revision;

    ObserveAcknowledge(RCollection collection, int revision) {
        this.collection = collection;
        this.revision = revision;
    }

    /**
     * Same value as newRevision; an acknowledge moves no revision forward.
     */
    public int oldRevision() {
        return this.revision;
    }

    public int newRevision() {
        return this.revision;
    }

    @NotNull
    public RCollection source() {
        return this.collection;
    }

    @Override
    @NotNull
    public ObserveAcknowledgeReplication replicate() {
        return new ObserveAcknowledgeReplication(this.revision);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ObserveAcknowledge other = (ObserveAcknowledge) o;
            // Two acknowledges are equal only for the same collection and revision, while their
            // replications compare the revision alone.
            return Objects.equals(collection, other.collection) && revision == other.revision;
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(collection, revision);
    }

}
