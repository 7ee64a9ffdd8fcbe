// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.base.io.sugar.IoConsumer;

/** What an observe proxy call needs: target, operation and arguments. */
public final class ObserveCallParameters {
    public final ActorAddress targetAddress;
    public final String operationId;
    public final IoConsumer<ArgsWriter> argsWriter;

    public ObserveCallParameters(ActorAddress targetAddress, String operationId, IoConsumer<ArgsWriter> argsWriter) {
        this.targetAddress = targetAddress;
        this.operationId = operationId;
        this.argsWriter = argsWriter;
    }
}
