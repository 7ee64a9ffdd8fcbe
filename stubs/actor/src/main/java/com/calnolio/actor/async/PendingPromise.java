// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

/** A promise completed from outside; the first completion wins, later ones are ignored. */
public interface PendingPromise<T> extends Promise<T> {
    void ok(T value);

    void fail(Failure failure);
}
