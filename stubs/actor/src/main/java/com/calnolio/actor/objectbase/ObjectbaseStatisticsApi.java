// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.solo.IOptional;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.TransactionDetails;

/**
 * Statistics of the objectbase of an objectbase actor. Every objectbase actor answers it with the
 * operation ids "779,4891/4212/&lt;command&gt;"; command 14 runs inside a read transaction.
 */
public interface ObjectbaseStatisticsApi {

    @Command(1)
    Promise<Long> currentRevisionId();

    @Command(2)
    Promise<Integer> revisionStackSize();

    @Command(3)
    Promise<Double> averageRevisionStackSize();

    @Command(4)
    Promise<Integer> concurrentReadTransactions();

    @Command(5)
    Promise<Double> averageConcurrentReadTransactions();

    @Command(6)
    Promise<Long> transactionRuntime();

    @Command(7)
    Promise<Double> averageTransactionRuntime();

    @Command(8)
    ObservePromise<RList<TransactionDetails>> runningTransactions();

    @Command(9)
    ObservePromise<RList<TransactionDetails>> pendingTransactions();

    @Command(10)
    ObservePromise<RLong> lastTransactionTimeInEpochMillis();

    @Command(11)
    ObservePromise<RLong> lastUpdateTimeInEpochMillis();

    @Command(12)
    Promise<Long> startTimeInEpochMillis();

    @Command(13)
    Promise<IOptional<DirectoryPath>> directoryPath();

    @Command(14)
    Promise<Long> calculateBeamedSize();
}
