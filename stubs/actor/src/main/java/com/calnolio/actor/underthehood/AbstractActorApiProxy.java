// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ProxyContext;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.io.sugar.IoFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Base of API proxies. It can be created anywhere; its calls must be made from inside a running
 * actor, whose stage sends them.
 */
public abstract class AbstractActorApiProxy {

    private final ProxyContext context;

    protected AbstractActorApiProxy(ActorAddress address) {
        this(StageAccess.stageAccess().createProxy(address));
    }

    protected AbstractActorApiProxy(ProxyContext context) {
        this.context = context;
    }

    protected ProxyContext context() {
        return context;
    }

    /** Calls an operation of the target; with a null reader the promise gives null. */
    protected <T> Promise<T> call(String operationId, IoConsumer<ArgsWriter> argsWriter,
            @Nullable IoFunction<ReturnValueReader, T> returnValueReader) {
        return context.call(operationId, argsWriter, returnValueReader);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of " + context.getTargetAddress();
    }
}
