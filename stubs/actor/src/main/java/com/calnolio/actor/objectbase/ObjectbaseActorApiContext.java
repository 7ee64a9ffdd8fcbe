// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.base.io.sugar.IoFunction;

/**
 * What an objectbase actor's loadOperations gets (cast its ActorApiContext to this). The operations
 * of an objectbase actor run inside a transaction of its objectbase, so they are injected here
 * rather than with injectOperation.
 */
public interface ObjectbaseActorApiContext extends ActorApiContext {

    /** Each call of the operation runs in a write transaction; writes run one after the other. */
    Promise<Void> injectWriteOperation(String operationId, IoFunction<ArgsReader, CallResult<?>> call);

    /** Each call of the operation runs in a read transaction of its own. */
    Promise<Void> injectReadOperation(String operationId, IoFunction<ArgsReader, CallResult<?>> call);
}
