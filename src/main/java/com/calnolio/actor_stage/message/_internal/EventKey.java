/*
 * Pairs an actor address with an event id as an immutable value, with equality and hashing over
 * both fields, so two keys built from equal parts find the same listeners.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.superjava.Value;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Key of the remote event listeners: the address of the actor firing the event and the event id.
 */
@EnhancedBySuperJava
public final class EventKey implements Value {

    @NotNull private final ActorAddress targetAddress;
    @NotNull private final String eventId;

    public EventKey(@NotNull ActorAddress targetAddress, @NotNull String eventId) {
        this.targetAddress = targetAddress;
        this.eventId = eventId;
    }

    @Override
    @NotNull
    public String toString() {
        return "EventKey{target=" + targetAddress + ";eventId=" + eventId + "}";
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check makes a key unequal to any object of another class.
        if (o != null && getClass() == o.getClass()) {
            EventKey other = (EventKey) o;
            return Objects.equals(targetAddress, other.targetAddress) && Objects.equals(eventId, other.eventId);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys always share a hash code.
        return Objects.hash(targetAddress, eventId);
    }
}
