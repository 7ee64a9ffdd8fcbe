// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async.streams;

import com.calnolio.actor.async.Failure;

/** Receiver of a stream of values. */
public interface Subscriber<T> {
    void handleSubscribe(Publisher<T> publisher);

    void handleNext(T value);

    void failure(Failure failure);

    void complete();
}
