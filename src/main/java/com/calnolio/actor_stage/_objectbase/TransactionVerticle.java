/*
 * Runs objectbase transactions for an objectbase brain, one operation at a time per instance. The
 * brain's context calls execute(op), which marks the worker busy and either hands the operation to
 * the worker context or parks it until start() supplies that context. begin opens a read or write
 * transaction, creates a fresh run context and asks the brain to run the operation's first step
 * under it. Later steps posted with execute(context, runnable) rejoin the transaction only while
 * that same run context is current. finish always clears txn and runContext, aborts any leftover
 * transaction, terminates the run context and sets idle again on the brain's context.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.Avatar;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.txn.ManagedTxn;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Worker verticle that runs one {@link TransactionOperation} at a time inside an objectbase
 * transaction. Every step of the transaction (the operation itself and the callbacks of the
 * promise it returns) runs on this worker with the transaction attached to the thread. The
 * operation commits or aborts through the handlers it is given; afterwards the idle callback runs
 * on the brain's context.
 */
@EnhancedBySuperJava
final class TransactionVerticle extends AbstractVerticle {

    /**
     * The worker whose transaction step runs on the current thread.
     */
    private static final ThreadLocal<TransactionVerticle> CURRENT = new ThreadLocal<>();

    /**
     * Supplies the objectbase, the actor and its name, and the bug logger, and runs the first step
     * through runTask.
     */
    @NotNull
    private final ObjectbaseBrain brain;
    /**
     * Called on the brain's context each time a transaction ends, after idle is already true, so a
     * call to execute made from inside it passes the busy check.
     */
    @NotNull
    private final Consumer<TransactionVerticle> onIdleOrFinished;

    /**
     * Read and written on the brain's context only.
     */
    private boolean idle = true;
    /**
     * The brain's context, captured by execute(op). The idle callback and steps of an ended
     * transaction run there.
     */
    private volatile Context brainContext;
    /**
     * Null until start() has run. An operation that arrives earlier waits in waitingOperation.
     */
    @Nullable
    private Context workerContext;
    /**
     * Set under the monitor by execute when the worker context is still unknown, and taken and
     * cleared by start under the same lock, so an early operation is begun exactly once.
     */
    @Nullable
    private TransactionOperation<?> waitingOperation;

    /**
     * The open transaction and its run context. Both are null between transactions.
     */
    @Nullable
    private volatile ManagedTxn txn;
    @Nullable
    private volatile ActorRunContext runContext;

    TransactionVerticle(@NotNull ObjectbaseBrain brain,
            @NotNull Consumer<TransactionVerticle> onIdleOrFinished) {
        this.brain = brain;
        this.onIdleOrFinished = onIdleOrFinished;
    }

    /**
     * Null on any thread that is not running a runnable passed to execute(RunContext, Runnable),
     * because only that path sets CURRENT.
     */
    @Nullable
    static TransactionVerticle current() {
        return CURRENT.get();
    }

    @NotNull
    RunContext runContext() {
        // The volatile field is read once into a local because finish may clear it concurrently;
        // between transactions the caller gets RunContext.NONE.
        final ActorRunContext context = runContext;
        return context == null ? RunContext.NONE : context;
    }

    /**
     * Meaningful only on the brain's context, where idle is read and written.
     */
    boolean isIdle() {
        return idle;
    }

    @Override
    public void start() {
        final TransactionOperation<?> operation;
        // Pairs with the lock in execute: either execute sees workerContext set and posts the
        // operation itself, or start finds the parked operation, never both and never neither.
        synchronized (this) {
            workerContext = context;
            operation = waitingOperation;
            waitingOperation = null;
        }
        if (operation != null) {
            begin(operation);
        }
    }

    /**
     * Starts the operation on this worker. Called on the brain's context; the worker is busy from
     * here until the idle callback.
     */
    void execute(@NotNull TransactionOperation<?> operation) {
        // A second operation before the idle callback is refused here rather than queued.
        Checks.checkState(idle, "The transaction worker is busy");
        idle = false;
        // Captured on every call, so the idle callback and stale steps go to the context that
        // submitted the latest operation.
        brainContext = Vertx.currentContext();
        final Context worker;
        synchronized (this) {
            worker = workerContext;
            if (worker == null) {
                waitingOperation = operation;
                return;
            }
        }
        worker.runOnContext(ignored -> begin(operation));
    }

    /**
     * Runs the runnable inside the transaction that owns the run context. If that transaction has
     * ended, it runs on the brain's context outside any transaction (RunContext.NONE).
     */
    void execute(@NotNull RunContext context, @NotNull Runnable runnable) {
        workerContext.runOnContext(ignored -> {
            final ManagedTxn current = txn;
            // Identity comparison: a step created for an earlier transaction carries that
            // transaction's run context, which no longer matches, so it runs on the brain's
            // context without a transaction instead of joining a later one.
            if (context != runContext || current == null) {
                brainContext.runOnContext(ignored2 -> runnable.run());
                return;
            }
            // CURRENT and the attach are undone in finally, so a throwing runnable leaves no
            // transaction or worker bound to the thread.
            CURRENT.set(this);
            current.attach();
            try {
                runnable.run();
            } finally {
                current.detach();
                CURRENT.remove();
            }
        });
    }

    private <T> void begin(@NotNull TransactionOperation<T> operation) {
        final Objectbase objectbase = brain.getObjectbase();
        final String name = brain.getActor().name();
        try {
            // writeTransaction() picks beginWrite over beginRead; both are labelled with the
            // actor's name.
            txn = operation.writeTransaction() ? objectbase.beginWrite(name) : objectbase.beginRead(name);
        } catch (Exception e) {
            // No transaction was opened, so fail gets the no-op abort handler and finish finds txn
            // still null.
            failAndFinish(operation, Failure.error(brain.logBug(e)), TransactionOperation.AbortHandler.NO_ABORT_HANDLER);
            return;
        }
        // A new run context per transaction is what lets execute(context, runnable) tell steps of
        // this transaction from stale ones.
        final ActorRunContext context = new ActorRunContext(this);
        runContext = context;
        brain.runTask(context, () -> run(operation));
    }

    /**
     * First step of the transaction, run as the actor inside the transaction.
     */
    private <T> void run(@NotNull TransactionOperation<T> operation) {
        final ManagedTxn transaction = txn;
        // The handlers are bound to this transaction object, not to the field, so they still reach
        // it after finish has cleared txn.
        final TransactionOperation.CommitHandler commitHandler = transaction::commit;
        final TransactionOperation.AbortHandler abortHandler = transaction::abort;

        final Avatar avatar = operation.getAvatar();
        if (avatar != null) {
            ActorAccess.setCurrentAvatar(brain.getActor(), avatar);
        }

        final Promise<T> result;
        try {
            result = operation.executeOperation();
        } catch (Exception e) {
            failAndFinish(operation, Failure.error(brain.logBug(e)), abortHandler);
            return;
        }

        // finish runs in finally, so the worker becomes idle even if success throws; a failed
        // promise goes through failAndFinish with the same abort handler.
        result.thenDontWait(value -> {
            try {
                operation.success(value, commitHandler, abortHandler, transaction.revisionId());
            } finally {
                finish();
            }
        }, failure -> failAndFinish(operation, failure, abortHandler));
    }

    private void failAndFinish(@NotNull TransactionOperation<?> operation, @NotNull Failure failure,
            @NotNull TransactionOperation.AbortHandler abortHandler) {
        try {
            operation.fail(failure, abortHandler);
        } finally {
            finish();
        }
    }

    /**
     * Ends the transaction (an abort does nothing if the operation has committed or aborted it),
     * ends its run context and reports this worker idle on the brain's context.
     */
    private void finish() {
        // The fields are cleared before the abort and terminate, so a step arriving meanwhile sees
        // no transaction and is sent to the brain's context.
        final ManagedTxn transaction = txn;
        final ActorRunContext context = runContext;
        txn = null;
        runContext = null;
        if (transaction != null) {
            try {
                // An exception from abort is logged, not rethrown, so termination and the idle
                // callback still happen.
                transaction.abort();
            } catch (Exception e) {
                brain.logBug(e);
            }
        }
        if (context != null) {
            context.terminate();
        }
        // idle changes only on the brain's context, keeping it confined there; until this runs,
        // execute keeps refusing new work.
        brainContext.runOnContext(ignored -> {
            idle = true;
            onIdleOrFinished.accept(this);
        });
    }
}
