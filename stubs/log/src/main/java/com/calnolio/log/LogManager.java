// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

/** Writes the records of its logs to one directory; closed by its owner. */
public interface LogManager extends AutoCloseable {
    ActorLog createActorLog(SourceSystemID source);

    LogQueryExecutor queryExecutor();

    @Override
    void close();
}
