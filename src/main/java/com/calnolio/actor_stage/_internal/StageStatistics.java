/*
 * Publishes JVM memory figures and the system load average as observable cells. A periodic task on
 * the stage controller refreshes them once per second between afterStart and beforeStop. Free
 * memory, total memory and load can be observed. Maximum memory is read once at construction and
 * CPU cores on each request, and both are returned as plain promises. The cells are seeded in the
 * constructor, so observers see values before the first refresh.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.systemactors.stage.StageStatisticsApi;
import com.calnolio.actor.timer.TimerId;
import com.calnolio.actor_stage._systemactors.StageControllerActor;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.WDouble;
import com.calnolio.base.collection.solo.WLong;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.lang.management.ManagementFactory;

@EnhancedBySuperJava
public final class StageStatistics implements StageStatisticsApi {

  private static final long updateIntervalMillis = 1000;

  private final StageControllerActor controller;

  private TimerId timerId;

  private final WLong freeMemoryCell;
  private final WLong totalMemoryCell;
  private final long maxMemoryBytes;
  private final WDouble systemLoadAverageCell;

  public StageStatistics(StageControllerActor controller) {
    this.controller = controller;

    Runtime runtime = Runtime.getRuntime();
    freeMemoryCell = WLong.of(runtime.freeMemory());
    totalMemoryCell = WLong.of(runtime.totalMemory());
    maxMemoryBytes = runtime.maxMemory();

    // The platform bean reports a negative value where the load average is unavailable, and that
    // value is published as is.
    systemLoadAverageCell = WDouble.of(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
  }

  @Override
  public ObservePromise<RLong> freeMemory() {
    return ObservePromise.of(freeMemoryCell);
  }

  @Override
  public ObservePromise<RLong> totalMemory() {
    return ObservePromise.of(totalMemoryCell);
  }

  @Override
  public Promise<Long> maxMemory() {
    return controller.promiseOk(maxMemoryBytes);
  }

  @Override
  public Promise<Integer> cpuCores() {
    return controller.promiseOk(Runtime.getRuntime().availableProcessors());
  }

  @Override
  public ObservePromise<RDouble> systemLoadAverage() {
    return ObservePromise.of(systemLoadAverageCell);
  }

  public void afterStart() {
    // Must run before beforeStop, which aborts the timer through the id stored here.
    timerId = controller.schedulePeriodicTask(updateIntervalMillis, this::updateStatistics);
  }

  public void beforeStop() {
    controller.abortScheduledTask(timerId);
    timerId = null;
  }

  private void updateStatistics() {
    Runtime runtime = Runtime.getRuntime();
    freeMemoryCell.set(runtime.freeMemory());
    totalMemoryCell.set(runtime.totalMemory());

    systemLoadAverageCell.set(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
  }
}
