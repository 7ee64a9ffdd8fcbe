// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async.streams;

/** Source of a stream of values with back pressure. */
public interface Publisher<T> {
    void collect(Subscriber<T> subscriber);

    void request(int amount);

    void cancel();
}
