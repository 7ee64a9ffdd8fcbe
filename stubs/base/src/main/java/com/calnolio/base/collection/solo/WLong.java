// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** Writable single long; set fires a LongChangeEvent when the value changes. */
public final class WLong extends Solo<Long, LongChangeEvent> implements RLong {
    private WLong(long value) {
        super(value);
    }

    public static WLong of(long value) {
        return new WLong(value);
    }

    @Override
    public long get() {
        return value;
    }

    public void set(long value) {
        put(value, LOCAL);
    }

    public void apply(LongChangeEvent event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    LongChangeEvent event(Long oldValue, Long newValue, int oldRevision, int newRevision) {
        return new SoloEvents.LongEvent(this, oldRevision, newRevision, oldValue, newValue);
    }
}
