// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.systemactors.log;

import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.log.SourceSystemID;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;

/**
 * Queries the stage log. Operation ids: "779,4893/&lt;command&gt;".
 */
@ActorApiId(vendorId = 779, classId = 4893)
public interface LogQueryApi extends ActorApi {

    @Command(1)
    Promise<RList<LogRecord>> findBySourceSystemID(SourceSystemID sourceSystemID);

    @Command(2)
    Promise<RList<LogRecord>> findAll();

    @Command(3)
    Promise<LogRecord> findByLogRecordID(Uuid id);

    @Command(4)
    Promise<RList<LogRecord>> findByQuery(Query query);
}
