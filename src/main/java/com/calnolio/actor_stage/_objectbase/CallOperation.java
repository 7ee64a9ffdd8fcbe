/*
 * Runs one remote call as a transaction operation: executeOperation decodes the request's argument
 * bytes and runs the call, and the transaction later reports back through success or fail. The
 * call's value travels in a ResultBox together with its CallResult, so success can serialize it
 * with the matching return-value mapper. A successful reply carries the new revision, and a
 * failure aborts through the given handler before the request is failed.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Actor;
import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.BasicResponse;
import com.calnolio.actor_stage._util.IoUtil;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.sugar.IoBiConsumer;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class CallOperation implements TransactionOperation<CallOperation.ResultBox<?>> {

    private final Actor actor;
    @NotNull
    private final Request<BasicRequest> request;
    private final IoFunction<ArgsReader, CallResult<?>> call;
    /**
     * Reported by writeTransaction and fixed by the creator, not derived from the call itself.
     */
    private final boolean isWrite;

    CallOperation(Actor actor, @NotNull Request<BasicRequest> request, IoFunction<ArgsReader, CallResult<?>> call, boolean isWrite) {
        this.actor = actor;
        this.request = request;
        this.call = call;
        this.isWrite = isWrite;
    }

    @Override
    public void fail(Failure failure, @NotNull TransactionOperation.AbortHandler abortHandler) {
        // The abort runs before the request is failed; if the abort throws ObjectbaseException,
        // the request gets the logged error instead of the given failure.
        try {
            abortHandler.abort();
            request.fail(failure);
        } catch (ObjectbaseException e) {
            request.fail(Failure.error(ActorAccess.context(actor).logBug(e)));
        }
    }

    @NotNull
    @Override
    public Promise<ResultBox<?>> executeOperation() throws IOException {
        // The payload's argument bytes are read back into an ArgsReader for the call, and the
        // resulting promise is mapped to a ResultBox.
        return wrapResult(this.call.apply(IoUtil.fromBytes(request.data().payload().arguments())));
    }

    @Override
    public void success(ResultBox<?> result, @NotNull TransactionOperation.CommitHandler commitHandler, @NotNull TransactionOperation.AbortHandler abortHandler, long newRevision) {
        // The caller demands at least minRevision: with minRevision 7 and newRevision 5 the call
        // is rejected as a conflict and the transaction is aborted.
        if (request.data().payload().sourceInfo().minRevision() > newRevision) {
            fail(Failure.conflict("Revision of call greater than remote object revision!"), abortHandler);
            return;
        }

        try {
            // The result is serialized before commit, so an IOException here still aborts; any
            // other throwable, including one from commit or reply, fails the request without an
            // abort, since the commit may already have happened.
            final BasicResponse response = new BasicResponse(newRevision, serializeResult(result));
            commitHandler.commit();
            request.reply(response);
        } catch (IOException e) {
            fail(Failure.error(ActorAccess.context(actor).logBug(e)), abortHandler);
        } catch (Throwable e) {
            fail(Failure.error(ActorAccess.context(actor).logBug(e)), TransactionOperation.AbortHandler.NO_ABORT_HANDLER);
        }
    }

    @Override
    public boolean writeTransaction() {
        return isWrite;
    }

    @Override
    public Avatar getAvatar() {
        return request.data().payload().sourceInfo().avatar();
    }

    @EnhancedBySuperJava
    static final class ResultBox<T> {
        private final CallResult<T> result;
        private final T value;

        private ResultBox(CallResult<T> result, T value) {
            this.result = result;
            this.value = value;
        }
    }

    @NotNull
    private static <T> Promise<ResultBox<?>> wrapResult(@NotNull CallResult<T> result) {
        return result.promise().thenMap(value -> new ResultBox<>(result, value));
    }

    @NotNull
    private static <T> IByteList serializeResult(@NotNull ResultBox<T> box) throws IOException {
        final IoBiConsumer returnValueMapper = box.result.returnValueMapper();
        // With no return-value mapper the reply payload is an empty byte list.
        return returnValueMapper == null ? IByteList.of() : IoUtil.toBytes(returnValueMapper, box.value);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
        throw (X) thrown;
    }

}
