// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.base.misc.Uuid;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;

import java.util.List;
import java.util.Optional;

/** Queries over the records of a log manager, in the order they were written. */
public interface LogQueryExecutor {
    List<LogRecord> findAll();

    List<LogRecord> findBySourceSystemID(SourceSystemID id);

    Optional<LogRecord> findByID(Uuid id);

    List<LogRecord> query(Query query);
}
