/*
 * A queued objectbase transaction step that carries the operation to run, whether it writes, and
 * the caller's pending promise. executeOperation runs the callable. success commits and then
 * completes the promise with the result, while fail aborts and then fails it. If commit or abort
 * itself throws, the bug is logged through the actor's context and the promise fails with that
 * error instead.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Actor;
import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a pending proxy actor call.
 */
@EnhancedBySuperJava
final class PendingTransactionOperation<T> implements TransactionOperation<T> {
  private final Actor actor;
  private final PendingPromise<T> promise;
  private final Callable<Promise<T>> operation;
  private final boolean write;

  PendingTransactionOperation(final Actor actor, final PendingPromise<T> promise, final Callable<Promise<T>> operation,
      boolean write) {
    this.actor = actor;
    this.promise = promise;
    this.operation = operation;
    this.write = write;
  }

  @Override
  public boolean writeTransaction() {
    return write;
  }

  @Override
  public void fail(final Failure failure, @NotNull final AbortHandler abortHandler) {
    try {
      // The abort runs before the promise fails, so a caller reacting to the failure sees the
      // changes already undone.
      abortHandler.abort();
      promise.fail(failure);
    } catch (ObjectbaseException e) {
      // When the abort throws ObjectbaseException, the caller receives the logged bug in place of
      // the original failure.
      final Failure bugFailure = Failure.error(ActorAccess.context(actor).<Throwable>logBug(e));
      promise.fail(bugFailure);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void success(final T it, @NotNull final CommitHandler commitHandler,
      @NotNull final AbortHandler abortHandler, final long revisionId) {
    // A Beamable result is passed through Scotty.replicate before the commit; any other result is
    // handed over as it is.
    final T result = ((it instanceof Beamable) ? (T) Scotty.replicate((Beamable) it) : it);

    try {
      commitHandler.commit();
      promise.ok(result);
    } catch (Throwable th) {
      // NO_ABORT_HANDLER is passed so that a failed commit is not followed by an abort; the
      // promise fails with the logged error.
      fail(Failure.error(ActorAccess.context(actor).logBug(th)), AbortHandler.NO_ABORT_HANDLER);
    }
  }

  @Override
  @NotNull
  public Promise<T> executeOperation() throws Exception {
    return operation.call();
  }

  @Override
  public Avatar getAvatar() {
    // Always null; the interface allows this for an operation with no avatar.
    return null;
  }
}
