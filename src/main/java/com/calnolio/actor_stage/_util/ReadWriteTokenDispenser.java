/*
 * Grants read and write tokens asynchronously: many read tokens may be held together, but a write
 * token is granted only while no other token is held. Each acquire call queues a request and
 * schedules fulfillWaiters on the static executor, which grants queued requests in arrival order
 * until one can't be met. Releasing a token returns its permits on that executor and reruns the
 * queue. Permits are checked and changed while holding the waiters queue's monitor.
 */
package com.calnolio.actor_stage._util;

import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor_stage.StaticExecutionContext;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@EnhancedBySuperJava
public final class ReadWriteTokenDispenser {
    @EnhancedBySuperJava
    public interface LockToken {
        void release();
    }

    @EnhancedBySuperJava
    public static final class ReadToken implements LockToken {
        private final ReadWriteTokenDispenser dispenser;
        private boolean released;

        private ReadToken(ReadWriteTokenDispenser dispenser) {
            this.dispenser = dispenser;
            // Only ReadTokenRequest builds this, under the waiters lock and after seeing permits >
            // 0; each read token takes one permit, so two readers leave Integer.MAX_VALUE - 2.
            assert dispenser.permits > 0;
            dispenser.permits--; }

        @Override public synchronized void release() {
            if (this.released) throw new IllegalStateException(this.toString() + " was already released!");
            this.released = true;
            // A second release throws; the permit comes back later on the executor, not during
            // this call.
            StaticExecutionContext.getExecutor().execute(() -> dispenser.releasePermits(1)); }

        @Override public String toString() { return this.getClass().getSimpleName() + " " + System.identityHashCode(this) + " of " + this.dispenser; } }

    @EnhancedBySuperJava
    public static final class WriteToken implements LockToken {
        private final ReadWriteTokenDispenser dispenser;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private WriteToken(ReadWriteTokenDispenser dispenser) {
            this.dispenser = dispenser;
            // Zero fails both the read check (permits > 0) and the write check until release adds
            // Integer.MAX_VALUE back, which restores the idle value.
            dispenser.permits = 0; }

        @Override public void release() {
            if (!this.released.compareAndSet(false, true)) throw new IllegalStateException(this.toString() + " was already released!");
            StaticExecutionContext.getExecutor().execute(() -> dispenser.releasePermits(Integer.MAX_VALUE)); }
        @Override public String toString() { return this.getClass().getSimpleName() + " " + System.identityHashCode(this) + " of " + this.dispenser; } }

    // Integer.MAX_VALUE while no token is held, 0 while a write token is held.
    private int permits = Integer.MAX_VALUE;
    private final ConcurrentLinkedQueue<Fulfillable> waiters = new ConcurrentLinkedQueue<>();

    public Promise<ReadToken> acquireReadToken() {
        PendingPromise<ReadToken> promise = Promise.pending();
        this.waiters.add(new ReadTokenRequest(promise));
        StaticExecutionContext.getExecutor().execute(this::fulfillWaiters);
        return promise; }

    public PendingPromise<WriteToken> acquireWriteToken() {
        PendingPromise<WriteToken> promise = Promise.pending();
        this.waiters.add(new WriteTokenRequest(promise));
        StaticExecutionContext.getExecutor().execute(this::fulfillWaiters);
        return promise; }

    private void releasePermits(int count) {
        synchronized (this.waiters) {
            // A read release adds 1 back and a write release adds Integer.MAX_VALUE to 0, so the
            // count returns to Integer.MAX_VALUE once every token is released.
            this.permits += count;
            this.fulfillWaiters(); } }
    private void fulfillWaiters() {
        synchronized (this.waiters) {
            while (true) {
                Fulfillable waiter = this.waiters.peek();
                // Stops at the first request that can't be granted, so a read queued behind a
                // waiting write also waits and cannot overtake it.
                if (waiter == null || !waiter.fulfillPromise()) break;
                this.waiters.remove(); } } }

    @EnhancedBySuperJava
    private interface Fulfillable {
        boolean fulfillPromise(); }

    @EnhancedBySuperJava
    private final class ReadTokenRequest implements Fulfillable {
        private final PendingPromise<ReadToken> promise;

        private ReadTokenRequest(PendingPromise<ReadToken> promise) {
            this.promise = promise; }

        @Override public boolean fulfillPromise() {
            synchronized (ReadWriteTokenDispenser.this.waiters) {
                if (ReadWriteTokenDispenser.this.permits > 0) {
                    this.promise.ok(new ReadToken(ReadWriteTokenDispenser.this));
                    return true; }
                return false; } } }

    @EnhancedBySuperJava
    private final class WriteTokenRequest implements Fulfillable {
        private final PendingPromise<WriteToken> promise;

        private WriteTokenRequest(PendingPromise<WriteToken> promise) { this.promise = promise; }

        @Override public boolean fulfillPromise() {
            synchronized (ReadWriteTokenDispenser.this.waiters) {
                // Only the full idle count qualifies: with one read token out (Integer.MAX_VALUE -
                // 1) or a write token out (0), the request stays queued.
                if (ReadWriteTokenDispenser.this.permits == Integer.MAX_VALUE) {
                    this.promise.ok(new WriteToken(ReadWriteTokenDispenser.this));
                    return true; }
                return false; } } }
}
