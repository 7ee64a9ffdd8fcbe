/*
 * Exposes an objectbase's statistics as actor promises and observables. The constructor registers
 * listeners on the objectbase statistics. Stack size, concurrent reads and transaction runtime are
 * fed into moving averages; last update and last transaction times are copied into WLongs; the
 * running and pending transaction lists are mirrored into WListSets. The mirrored values are
 * updated through actor.postRunnable, while the averages are set directly from the listener
 * thread. offStatisticsListeners removes the same listener instances again, so it must be called
 * before the instance is discarded.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.ObjectbaseStatisticsApi;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.ListChangeEvent;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.solo.IOptional;
import com.calnolio.base.collection.solo.IntChangeEvent;
import com.calnolio.base.collection.solo.LongChangeEvent;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.WLong;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.TransactionDetails;
import com.calnolio.objectbase.underthehood.viewer.PrivilegedObjectbaseAccess;

import java.util.function.Consumer;

@EnhancedBySuperJava
public final class ObjectbaseStatistics implements ObjectbaseStatisticsApi {
  private final ObjectbaseActor actor;
  private final Objectbase objectbase;

  /**
   * A smoothing factor of 0.3 lets each new sample carry 30% of the weight in the average.
   */
  private final ExponentiallyMovingAverage revisionStackSizeAverage =
      new ExponentiallyMovingAverage(0.3);
  private final ExponentiallyMovingAverage concurrentReadAverage =
      new ExponentiallyMovingAverage(0.3);
  private final ExponentiallyMovingAverage transactionRuntimeAverage =
      new ExponentiallyMovingAverage(0.3);

  /**
   * The listeners are kept in fields because offChanged needs the very same instances that were
   * registered.
   */
  private final Consumer<IntChangeEvent> revisionStackSizeListener =
      event -> revisionStackSizeAverage.set((long) event.newValue());
  private final Consumer<IntChangeEvent> concurrentReadListener =
      event -> concurrentReadAverage.set((long) event.newValue());
  private final Consumer<LongChangeEvent> transactionRuntimeListener =
      event -> transactionRuntimeAverage.set(event.newValue());

  private final Consumer<LongChangeEvent> lastUpdateTimeListener;
  private final Consumer<LongChangeEvent> lastTransactionTimeListener;
  private final WLong lastUpdateTime = WLong.of(0);
  private final WLong lastTransactionTime = WLong.of(0);

  private final WListSet<TransactionDetails> runningTransactions = WListSet.of();
  private final WListSet<TransactionDetails> pendingTransactions = WListSet.of();

  private final Consumer<ListChangeEvent<TransactionDetails>> runningListener;
  private final Consumer<ListChangeEvent<TransactionDetails>> pendingListener;

  public ObjectbaseStatistics(final ObjectbaseBrain brain) {
    actor = brain.getActor();
    objectbase = brain.getObjectbase();
    // Posting to the actor means lastUpdateTime changes on the actor's thread, where its observers
    // are served.
    lastUpdateTimeListener = event -> actor.postRunnable(() -> lastUpdateTime.set(event.newValue()));
    lastTransactionTimeListener =
        event -> actor.postRunnable(() -> lastTransactionTime.set(event.newValue()));
    runningListener = event -> actor.postRunnable(() -> {
      // The list is brought in line with the event: elements missing from the new elements are
      // removed, then the new elements are made present. For example, [a, b] with new elements [b,
      // c] becomes a set holding b and c.
      runningTransactions.absentAll(
          WList.ofAll(runningTransactions.filter(rt -> !event.newElements().contains(rt))));
      runningTransactions.presentAll(event.newElements());
    });
    pendingListener = event -> actor.postRunnable(() -> {
      pendingTransactions.absentAll(
          WList.ofAll(pendingTransactions.filter(pt -> !event.newElements().contains(pt))));
      pendingTransactions.presentAll(event.newElements());
    });

    // Each statistic is registered in its own modifyStatistics call; the two tracking calls below
    // both seed a set and subscribe it.
    objectbase.modifyStatistics(stats -> stats.revisionStackSize().onChanged(revisionStackSizeListener));
    objectbase.modifyStatistics(stats -> stats.concurrentReadTransactions().onChanged(concurrentReadListener));
    objectbase.modifyStatistics(stats -> stats.transactionRuntime().onChanged(transactionRuntimeListener));
    objectbase.modifyStatistics(stats -> stats.lastUpdateTimeInEpochMillis().onChanged(lastUpdateTimeListener));
    objectbase.modifyStatistics(stats -> stats.lastTransactionTimeInEpochMillis()
        .onChanged(lastTransactionTimeListener));
    objectbase.modifyStatistics(this::trackRunningTransactions);
    objectbase.modifyStatistics(this::trackPendingTransactions);
  }

  @Override
  public Promise<Long> currentRevisionId() {
    return actor.promiseOk(objectbase.getCurrentRevisionID());
  }

  @Override
  public Promise<Integer> revisionStackSize() {
    // Returns the latest raw sample, not the average, narrowed back to int.
    return actor.promiseOk(revisionStackSizeAverage.getCurrentValue().intValue());
  }

  @Override
  public Promise<Double> averageRevisionStackSize() {
    return actor.promiseOk(revisionStackSizeAverage.getAverage());
  }

  @Override
  public Promise<Integer> concurrentReadTransactions() {
    return actor.promiseOk(concurrentReadAverage.getCurrentValue().intValue());
  }

  @Override
  public Promise<Double> averageConcurrentReadTransactions() {
    return actor.promiseOk(concurrentReadAverage.getAverage());
  }

  @Override
  public Promise<Long> transactionRuntime() {
    return actor.promiseOk(transactionRuntimeAverage.getCurrentValue());
  }

  @Override
  public Promise<Double> averageTransactionRuntime() {
    return actor.promiseOk(transactionRuntimeAverage.getAverage());
  }

  @Override
  public ObservePromise<RList<TransactionDetails>> runningTransactions() {
    return ObservePromise.of(runningTransactions);
  }

  @Override
  public ObservePromise<RList<TransactionDetails>> pendingTransactions() {
    return ObservePromise.of(pendingTransactions);
  }

  @Override
  public ObservePromise<RLong> lastTransactionTimeInEpochMillis() {
    return ObservePromise.of(lastTransactionTime);
  }

  @Override
  public ObservePromise<RLong> lastUpdateTimeInEpochMillis() {
    return ObservePromise.of(lastUpdateTime);
  }

  @Override
  public Promise<Long> startTimeInEpochMillis() {
    return actor.promiseOk(objectbase.readStatistics(stats -> stats.startTime().toInstantInMillis()
        .epochMillis()));
  }

  @Override
  public Promise<IOptional<DirectoryPath>> directoryPath() {
    // An absent directory path becomes IOptional.of(null).
    return actor.promiseOk(
        IOptional.of(
            objectbase.readStatistics(com.calnolio.objectbase.ObjectbaseStatistics::directoryPath)
                .orElse(null)));
  }

  @Override
  public Promise<Long> calculateBeamedSize() {
    final IIntList rootIds = PrivilegedObjectbaseAccess.getRootIds();
    // The result is the sum of Scotty.count over every root id; with no roots it is 0.
    return actor.promiseOk(rootIds.mapToObject(id -> Scotty.count(objectbase.getRoot(id)))
        .mapToLong(size -> size)
        .sum());
  }

  /**
   * Unregisters every listener that the constructor registered.
   */
  void offStatisticsListeners() {
    // These must remove the same listener instances the constructor added; a new lambda here would
    // not match.
    objectbase.modifyStatistics(
        stats -> stats.revisionStackSize().offChanged(revisionStackSizeListener));
    objectbase.modifyStatistics(
        stats -> stats.concurrentReadTransactions().offChanged(concurrentReadListener));
    objectbase.modifyStatistics(
        stats -> stats.transactionRuntime().offChanged(transactionRuntimeListener));
    objectbase.modifyStatistics(
        stats -> stats.lastUpdateTimeInEpochMillis().offChanged(lastUpdateTimeListener));
    objectbase.modifyStatistics(
        stats -> stats.lastTransactionTimeInEpochMillis().offChanged(lastTransactionTimeListener));
    objectbase.modifyStatistics(stats -> stats.runningTransactions().offListChanged(runningListener));
    objectbase.modifyStatistics(stats -> stats.pendingTransactions().offListChanged(pendingListener));
  }

  private void trackRunningTransactions(
      final com.calnolio.objectbase.ObjectbaseStatistics statistics) {
    final RList<TransactionDetails> runningList = statistics.runningTransactions();
    // The set is filled from the current list before the listener is added, so it starts with the
    // list's contents rather than empty.
    runningTransactions.injectAll(runningList);
    runningList.onListChanged(runningListener);
  }

  private void trackPendingTransactions(
      final com.calnolio.objectbase.ObjectbaseStatistics statistics) {
    final RList<TransactionDetails> pendingList = statistics.pendingTransactions();
    pendingTransactions.injectAll(pendingList);
    pendingList.onListChanged(pendingListener);
  }
}
