// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async._stageintegration;

/** Marks the library's own promise implementation. */
public interface InternalPromise<T> {
}
