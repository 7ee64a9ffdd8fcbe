/*
 * Serves the counter: add changes a total kept in an observable long, total hands out that same
 * long for observation, and loadOperations registers both under the string ids that
 * _CounterApiProxy sends, so calls from other actors reach these two methods.
 */
package com.calnolio.actor_stage.example;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.WLong;

import java.util.List;

/** An actor that keeps a total; its state is touched only on its own thread. */
final class CounterActor extends Actor implements CounterApi {

    static final ActorAddress ADDRESS = ActorAddress.of("counter");

    private final WLong total = WLong.of(0);

    CounterActor() {
        super(ADDRESS, "counter");
    }

    @Override
    public Promise<Long> add(long n) {
        // The total is read back after the set, so the answer is the new total: with a total of 5,
        // add(3) answers 8.
        total.set(total.get() + n);
        return Promise.of(total.get());
    }

    @Override
    public ObservePromise<RLong> total() {
        return ObservePromise.of(total);
    }

    @Override
    protected Promise<?> loadOperations(ActorApiContext context) {
        // Each id must equal, character for character, the string the proxy sends for the same
        // command.
        return Promise.ofAll(List.of(
                context.injectOperation("900,200/1", args -> CallResult.of(add(args.readLong()), (ret, writer) -> writer.writeLong(ret))),
                context.injectObserveLongOperation("900,200/2", args -> total())));
    }
}
