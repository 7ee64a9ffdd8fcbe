// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

import com.calnolio.base.collection.ListenableBase;

import java.util.Objects;
import java.util.function.Consumer;

/** Shared part of the single-value collections: the value, and an event on each real change. */
abstract class Solo<T, C> extends ListenableBase<C> {
    T value;

    Solo(T value) {
        this.value = value;
    }

    abstract C event(T oldValue, T newValue, int oldRevision, int newRevision);

    final void put(T newValue, int newRevision) {
        T oldValue = value;
        if (Objects.equals(oldValue, newValue)) {
            catchUp(newRevision);
        } else {
            value = newValue;
            changed(newRevision, (o, n) -> event(oldValue, newValue, o, n));
        }
    }

    public void onChanged(Consumer<? super C> listener) {
        listen(listener);
    }

    public void offChanged(Consumer<? super C> listener) {
        unlisten(listener);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
