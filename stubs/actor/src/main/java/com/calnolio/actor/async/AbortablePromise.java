// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

/** A promise whose work can be aborted; it then fails. */
public interface AbortablePromise<T> extends Promise<T> {
    /** Aborts the work; the returned promise completes once the abort itself is done. */
    Promise<Void> abort();
}
