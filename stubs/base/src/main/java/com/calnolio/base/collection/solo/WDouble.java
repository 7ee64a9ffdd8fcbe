// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** Writable single double; set fires a DoubleChangeEvent when the value changes. */
public final class WDouble extends Solo<Double, DoubleChangeEvent> implements RDouble {
    private WDouble(double value) {
        super(value);
    }

    public static WDouble of(double value) {
        return new WDouble(value);
    }

    @Override
    public double get() {
        return value;
    }

    public void set(double value) {
        put(value, LOCAL);
    }

    public void apply(DoubleChangeEvent event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    DoubleChangeEvent event(Double oldValue, Double newValue, int oldRevision, int newRevision) {
        return new SoloEvents.DoubleEvent(this, oldRevision, newRevision, oldValue, newValue);
    }
}
