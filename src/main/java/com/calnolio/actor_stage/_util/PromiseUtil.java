/*
 * Maps each list element to a promise with the given handler and joins all of them through
 * Promise.ofAll into one promise of the results list.
 */
package com.calnolio.actor_stage._util;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.List;
import java.util.function.Function;

@EnhancedBySuperJava
public final class PromiseUtil {
    public static <T, R> Promise<List<R>> collect(List<T> objects, Function<T, Promise<R>> handler) {
        return Promise.ofAll(objects
                .stream()
                .map(handler)
                .collect(IList.collector())); }
}
