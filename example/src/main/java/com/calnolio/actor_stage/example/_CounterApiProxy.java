/*
 * Turns the CounterApi methods into requests to the actor at the constructor's address. add writes
 * its one argument as a long and reads the new total back as a long. total opens an observation of
 * a long and writes no arguments.
 */
package com.calnolio.actor_stage.example;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ObserveCallParameters;
import com.calnolio.base.collection.solo.RLong;

/** The caller's side of {@link CounterApi}: its operation ids match those CounterActor registers. */
final class _CounterApiProxy extends AbstractActorApiProxy implements CounterApi {

    _CounterApiProxy(ActorAddress address) {
        super(address);
    }

    @Override
    public Promise<Long> add(long n) {
        return call("900,200/1", writer -> writer.writeLong(n), reader -> reader.readLong());
    }

    @Override
    public ObservePromise<RLong> total() {
        return context().observeLong(new ObserveCallParameters(context().getTargetAddress(), "900,200/2", writer -> { }));
    }
}
