// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.file.DirectoryPath;

public final class LogManagerFactory {
    private LogManagerFactory() {
    }

    /** Opens (or creates) {@code dir/actor.log}; earlier records in it are loaded for queries. */
    public static LogManager create(DirectoryPath dir, ActorLogConfig config) {
        return new LogStore(dir.toPath());
    }

    /** A log without a directory: records go to stderr and are kept in memory. */
    public static ActorLog createStagelessLog() {
        return new LogStore(null).createActorLog(SourceSystemID.of("stageless"));
    }
}
