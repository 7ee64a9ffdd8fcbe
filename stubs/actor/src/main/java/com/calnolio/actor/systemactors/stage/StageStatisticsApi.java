// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.systemactors.stage;

import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RLong;

/**
 * Sub-API of {@link StageControllerApi}: operation ids "779,4890/500/&lt;command&gt;".
 */
public interface StageStatisticsApi {

    @Command(1)
    ObservePromise<RLong> freeMemory();

    @Command(2)
    ObservePromise<RLong> totalMemory();

    @Command(3)
    Promise<Long> maxMemory();

    @Command(4)
    Promise<Integer> cpuCores();

    /** Negative if the platform gives no load average. */
    @Command(5)
    ObservePromise<RDouble> systemLoadAverage();
}
