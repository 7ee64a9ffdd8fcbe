/*
 * Declares the counter's two commands as promise-returning methods, so callers never touch the
 * actor's state directly. Callers get the proxy from of(), which turns each method into a request
 * to the actor at the given address.
 */
package com.calnolio.actor_stage.example;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.solo.RLong;

/** The API of the counter actor; other actors reach it through the proxy that of() builds. */
@ActorApiId(vendorId = 900, classId = 200)
public interface CounterApi extends ActorApi {

    /**
     * Each call builds a new proxy for the address; nothing is cached or shared between callers.
     */
    static CounterApi of(ActorAddress target) {
        return new _CounterApiProxy(target);
    }

    /** Adds n to the total and answers the new total. */
    @Command(1)
    Promise<Long> add(long n);

    /** The total, kept up to date on the caller's side while it is observed. */
    @Command(2)
    ObservePromise<RLong> total();
}
