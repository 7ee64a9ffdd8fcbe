// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** Writable single boolean; set fires a BooleanChangeEvent when the value changes. */
public final class WBoolean extends Solo<Boolean, BooleanChangeEvent> implements RBoolean {
    private WBoolean(boolean value) {
        super(value);
    }

    public static WBoolean of(boolean value) {
        return new WBoolean(value);
    }

    @Override
    public boolean isTrue() {
        return value;
    }

    public void set(boolean value) {
        put(value, LOCAL);
    }

    public void apply(BooleanChangeEvent event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    BooleanChangeEvent event(Boolean oldValue, Boolean newValue, int oldRevision, int newRevision) {
        return new SoloEvents.BooleanEvent(this, oldRevision, newRevision, oldValue, newValue);
    }
}
