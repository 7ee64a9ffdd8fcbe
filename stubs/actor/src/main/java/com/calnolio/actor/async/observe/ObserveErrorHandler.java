// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async.observe;

import com.calnolio.actor.async.Failure;

/** Told when an observed collection loses its synchronisation. */
@FunctionalInterface
public interface ObserveErrorHandler {
    void observeFailed(Failure failure);
}
