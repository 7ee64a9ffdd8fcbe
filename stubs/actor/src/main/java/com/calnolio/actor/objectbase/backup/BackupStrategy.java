// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase.backup;

import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor.interfaces.TaskScheduler;

/**
 * Decides when the backup of a file based objectbase is updated.
 */
public interface BackupStrategy {

    /** Runs the backup every intervalMillis milliseconds. */
    static BackupStrategy periodic(long intervalMillis) {
        return new PeriodicBackupStrategy(intervalMillis);
    }

    /**
     * Starts running task (which updates the backup) through scheduler; failures of the task go to
     * logger. Installing again replaces the earlier installation.
     */
    void install(Runnable task, TaskScheduler scheduler, Logger logger);

    /** Stops the backups. Does nothing if not installed. */
    void uninstall();
}
