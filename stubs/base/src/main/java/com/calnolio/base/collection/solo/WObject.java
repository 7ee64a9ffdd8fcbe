// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** Writable single object; set fires an ObjectChangeEvent when the value changes (by equals). */
public final class WObject<T> extends Solo<T, ObjectChangeEvent<T>> implements RObject<T> {
    private WObject(T value) {
        super(value);
    }

    public static <T> WObject<T> of(T value) {
        return new WObject<>(value);
    }

    @Override
    public T get() {
        return value;
    }

    public void set(T value) {
        put(value, LOCAL);
    }

    public void apply(ObjectChangeEvent<T> event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    ObjectChangeEvent<T> event(T oldValue, T newValue, int oldRevision, int newRevision) {
        return new SoloEvents.ObjectEvent<>(this, oldRevision, newRevision, oldValue, newValue);
    }
}
