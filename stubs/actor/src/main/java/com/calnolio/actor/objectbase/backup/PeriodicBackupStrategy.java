// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.backup;

import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor.interfaces.TaskScheduler;
import com.calnolio.actor.timer.TimerId;

final class PeriodicBackupStrategy implements BackupStrategy {
    private final long intervalMillis;
    private TaskScheduler scheduler;
    private TimerId timerId;

    PeriodicBackupStrategy(long intervalMillis) {
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("The backup interval must be positive: " + intervalMillis);
        }
        this.intervalMillis = intervalMillis;
    }

    @Override
    public synchronized void install(Runnable task, TaskScheduler scheduler, Logger logger) {
        uninstall();
        this.scheduler = scheduler;
        this.timerId = scheduler.schedulePeriodicTask(intervalMillis, () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.logBug(e);
            }
        });
    }

    @Override
    public synchronized void uninstall() {
        if (timerId != null) {
            scheduler.abortScheduledTask(timerId);
            timerId = null;
            scheduler = null;
        }
    }

    @Override
    public String toString() {
        return "BackupStrategy.periodic(" + intervalMillis + ")";
    }
}
