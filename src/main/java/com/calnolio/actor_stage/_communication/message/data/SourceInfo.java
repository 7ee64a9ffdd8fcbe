/*
 * Immutable value holding where a message came from: an optional avatar, the sender's actor
 * address and a revision number.
 */
package com.calnolio.actor_stage._communication.message.data;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class SourceInfo {

    @Nullable private final Avatar avatar;
    @NotNull private final ActorAddress address;
    private final long revision;

    public SourceInfo(@Nullable Avatar avatar, @NotNull ActorAddress address, long revision) {
        this.avatar = avatar;
        this.address = address;
        this.revision = revision;
    }

    @Nullable
    public Avatar avatar() {
        return avatar;
    }

    @NotNull
    public ActorAddress address() {
        return address;
    }

    /**
     * Returns the revision given to the constructor, unchanged, under the name minRevision.
     */
    public long minRevision() {
        return revision;
    }

}
