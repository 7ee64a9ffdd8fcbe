// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.objectbase.txn.ManagedTxn;

import java.util.function.Consumer;

/**
 * Replicates each change event at once and hands the replication to the target only after the
 * transaction attached to the thread has committed (dropped on abort); with no transaction
 * attached it is handed over immediately.
 */
public final class OnCommitListener<E extends ChangeEvent<?, R>, R extends ChangeEventReplication>
        implements Consumer<E> {
    private final Consumer<R> target;

    private OnCommitListener(Consumer<R> target) {
        this.target = target;
    }

    public static <E extends ChangeEvent<?, R>, R extends ChangeEventReplication> OnCommitListener<E, R> of(
            Consumer<R> target) {
        return new OnCommitListener<>(target);
    }

    @Override
    public void accept(E event) {
        R replication = event.replicate();
        if (ManagedTxn.isTransactionAttached()) {
            ManagedTxn.current().onCommit(() -> target.accept(replication));
        } else {
            target.accept(replication);
        }
    }
}
