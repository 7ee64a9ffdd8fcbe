// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import java.util.NoSuchElementException;

/** Writable optional value (null: empty); set fires an OptionalChangeEvent when the value changes. */
public final class WOptional<T> extends Solo<T, OptionalChangeEvent<T>> implements ROptional<T> {
    private WOptional() {
        super(null);
    }

    /** An empty optional. */
    public static <T> WOptional<T> of() {
        return new WOptional<>();
    }

    /** null makes it empty. */
    public void set(T value) {
        put(value, LOCAL);
    }

    @Override
    public boolean isPresent() {
        return value != null;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Optional is empty");
        }
        return value;
    }

    @Override
    public T getOrNull() {
        return value;
    }

    public void apply(OptionalChangeEvent<T> event) {
        put(event.newValue(), event.newRevision());
    }

    @Override
    OptionalChangeEvent<T> event(T oldValue, T newValue, int oldRevision, int newRevision) {
        return new SoloEvents.OptionalEvent<>(this, oldRevision, newRevision, oldValue, newValue);
    }
}
