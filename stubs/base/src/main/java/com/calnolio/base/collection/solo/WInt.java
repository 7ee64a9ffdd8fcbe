// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** Writable single int; set fires a IntChangeEvent when the value changes. */
public final class WInt extends Solo<Integer, IntChangeEvent> implements RInt {
    private WInt(int value) {
        super(value);
    }

    public static WInt of(int value) {
        return new WInt(value);
    }

    @Override
    public int get() {
        return value;
    }

    public void set(int value) {
        put(value, LOCAL);
    }

    public void apply(IntChangeEvent event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    IntChangeEvent event(Integer oldValue, Integer newValue, int oldRevision, int newRevision) {
        return new SoloEvents.IntEvent(this, oldRevision, newRevision, oldValue, newValue);
    }
}
