// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase.txn;

import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * A read or write transaction of an objectbase, started with Objectbase.beginRead/beginWrite. The
 * driver attaches it to the thread of every task it runs for it (a transaction may span several
 * tasks on different threads) and ends it with commit or abort.
 */
public abstract class ManagedTxn {
    private static final ThreadLocal<ManagedTxn> CURRENT = new ThreadLocal<>();

    private final Objectbase objectbase;
    private final boolean write;
    private final long revisionId;
    private final List<Runnable> onCommit = new ArrayList<>();
    private boolean ended;

    protected ManagedTxn(Objectbase objectbase, boolean write, long revisionId) {
        this.objectbase = objectbase;
        this.write = write;
        this.revisionId = revisionId;
    }

    /** The transaction attached to this thread; IllegalStateException if there is none. */
    public static ManagedTxn current() {
        ManagedTxn txn = CURRENT.get();
        if (txn == null) {
            throw new IllegalStateException("No transaction is attached to this thread");
        }
        return txn;
    }

    public static boolean isTransactionAttached() {
        return CURRENT.get() != null;
    }

    public Objectbase objectbase() {
        return objectbase;
    }

    public boolean isWrite() {
        return write;
    }

    /** Write: the revision the commit will create; read: the revision it reads. */
    public long revisionId() {
        return revisionId;
    }

    public void attach() {
        CURRENT.set(this);
    }

    /** Unbinds any transaction from this thread (also fine after commit/abort). */
    public void detach() {
        CURRENT.remove();
    }

    /** Runs r on the committing thread after a successful commit; dropped on abort. */
    public synchronized void onCommit(Runnable r) {
        if (!ended) {
            onCommit.add(r);
        }
    }

    /** Makes the changes durable, raises the revision, runs the on-commit hooks and ends the txn. */
    public void commit() throws ObjectbaseException, InterruptedException {
        List<Runnable> hooks;
        synchronized (this) {
            if (ended) {
                throw new ObjectbaseException("Transaction has already ended");
            }
            ended = true;
            hooks = new ArrayList<>(onCommit);
            onCommit.clear();
        }
        detach();
        try {
            doCommit();
        } catch (ObjectbaseException | RuntimeException | Error e) {
            finish(false);
            throw e;
        }
        try {
            for (Runnable hook : hooks) {
                try {
                    hook.run();
                } catch (RuntimeException e) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } finally {
            finish(true);
        }
    }

    /** Reverts the changes of a write and ends the txn; a no-op once the txn has ended. */
    public void abort() throws ObjectbaseException {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
            onCommit.clear();
        }
        detach();
        try {
            doAbort();
        } finally {
            finish(false);
        }
    }

    /** Persists the changes (write) and publishes the new revision; on failure it has rolled back. */
    protected abstract void doCommit() throws ObjectbaseException;

    /** Reverts the changes (write). */
    protected abstract void doAbort() throws ObjectbaseException;

    /** Releases the transaction's share of the objectbase. */
    protected abstract void finish(boolean committed);
}
