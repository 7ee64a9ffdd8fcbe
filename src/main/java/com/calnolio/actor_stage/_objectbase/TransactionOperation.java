package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;

import org.jetbrains.annotations.NotNull;

/**
 * One unit of work run inside an objectbase transaction. The outcome of executeOperation is
 * reported through success or fail, which decide whether to commit or abort.
 */
@EnhancedBySuperJava
interface TransactionOperation<T> {
  /** Tells whether the operation is a write or a read transaction. */
  boolean writeTransaction();

  /**
   * Invoked when the {@link #executeOperation()} completes with a failure.
   *
   * @param failure The failure
   * @param abortHandler function to be called when the transaction is to be aborted
   */
  void fail(final Failure failure, @NotNull final AbortHandler abortHandler);

  /**
   * Invoked when the {@link #executeOperation()} completes with an OK result.
   *
   * @param it The result
   * @param commitHandler function to be called to commit the transaction
   * @param abortHandler function to be called when the transaction is to be aborted
   * @param revisionId revision ID of the transaction
   */
  void success(
      final T it,
      @NotNull final CommitHandler commitHandler,
      @NotNull final AbortHandler abortHandler,
      final long revisionId);

  @FunctionalInterface
  @EnhancedBySuperJava
  public interface CommitHandler {
    /**
     * Commits the changes made by the operation.
     */
    void commit() throws ObjectbaseException, InterruptedException;
  }

  @FunctionalInterface
  @EnhancedBySuperJava
  public interface AbortHandler {
    /**
     * Reverts the changes made by the operation.
     */
    void abort() throws ObjectbaseException;

    /**
     * For callers with nothing left to revert. PendingTransactionOperation uses it after a commit
     * has thrown.
     */
    AbortHandler NO_ABORT_HANDLER = () -> {
      /* NOOP */
    };
  }

  /**
   * Runs the operation.
   */
  @NotNull
  Promise<T> executeOperation() throws Exception;

  /**
   * @return the avatar of the operation, may be <code>null</code>
   */
  Avatar getAvatar();
}
