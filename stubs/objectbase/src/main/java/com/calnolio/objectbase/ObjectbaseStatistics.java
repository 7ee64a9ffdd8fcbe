// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.WInt;
import com.calnolio.base.collection.solo.WLong;
import com.calnolio.file.DirectoryPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Live statistics of one objectbase. Read and subscribe only through Objectbase.modifyStatistics /
 * readStatistics: updates happen under the same lock, and listeners run on the updating thread.
 * The transaction lists are replaced as a whole on every change.
 */
public final class ObjectbaseStatistics {
    /** Start time of the objectbase. */
    public record StartTime(long epochMillis) {
        public InstantInMillis toInstantInMillis() {
            return new InstantInMillis(epochMillis);
        }
    }

    public record InstantInMillis(long epochMillis) {
    }

    private final WInt revisionStackSize = WInt.of(1);
    private final WInt concurrentReadTransactions = WInt.of(0);
    private final WLong transactionRuntime = WLong.of(0);
    private final WLong lastUpdateTime = WLong.of(0);
    private final WLong lastTransactionTime = WLong.of(0);
    private final WList<TransactionDetails> running = WList.of();
    private final WList<TransactionDetails> pending = WList.of();
    private final List<TransactionDetails> runningNow = new ArrayList<>();
    private final List<TransactionDetails> pendingNow = new ArrayList<>();
    private final StartTime startTime = new StartTime(System.currentTimeMillis());
    private final Optional<DirectoryPath> directoryPath;

    ObjectbaseStatistics(DirectoryPath directory) {
        this.directoryPath = Optional.ofNullable(directory);
    }

    /** Retained revisions: always 1, this objectbase keeps a single version. */
    public RInt revisionStackSize() {
        return revisionStackSize;
    }

    public RInt concurrentReadTransactions() {
        return concurrentReadTransactions;
    }

    /** Milliseconds the last finished transaction took, from its begin (waiting included). */
    public RLong transactionRuntime() {
        return transactionRuntime;
    }

    /** When the last write committed. */
    public RLong lastUpdateTimeInEpochMillis() {
        return lastUpdateTime;
    }

    /** When the last transaction ended. */
    public RLong lastTransactionTimeInEpochMillis() {
        return lastTransactionTime;
    }

    /** Open transactions. */
    public RList<TransactionDetails> runningTransactions() {
        return running;
    }

    /** Transactions waiting for the gate. */
    public RList<TransactionDetails> pendingTransactions() {
        return pending;
    }

    public StartTime startTime() {
        return startTime;
    }

    /** The directory of a file-based objectbase, empty for a transient one. */
    public Optional<DirectoryPath> directoryPath() {
        return directoryPath;
    }

    synchronized void pending(TransactionDetails details, boolean waiting) {
        if (waiting) {
            pendingNow.add(details);
        } else {
            pendingNow.remove(details);
        }
        pending.replaceAll(pendingNow);
    }

    synchronized void started(TransactionDetails details) {
        runningNow.add(details);
        running.replaceAll(runningNow);
        if (!details.isWrite()) {
            concurrentReadTransactions.set(concurrentReadTransactions.get() + 1);
        }
    }

    synchronized void ended(TransactionDetails details, boolean updated) {
        long now = System.currentTimeMillis();
        runningNow.remove(details);
        running.replaceAll(runningNow);
        if (!details.isWrite()) {
            concurrentReadTransactions.set(concurrentReadTransactions.get() - 1);
        }
        transactionRuntime.set(now - details.startTimeInEpochMillis());
        lastTransactionTime.set(now);
        if (updated) {
            lastUpdateTime.set(now);
        }
    }
}
