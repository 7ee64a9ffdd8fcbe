// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ActorContext;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor.async._stageintegration.InternalPromise;
import com.calnolio.base.misc.Uuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** The one promise implementation behind Promise, PendingPromise and AbortablePromise. */
final class PromiseImpl<T> implements PendingPromise<T>, AbortablePromise<T>, InternalPromise<T> {

    private static final long DEFAULT_TIMEOUT_MILLIS = 30_000;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "promise-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    private record Outcome<T>(T value, @Nullable Failure failure) { }

    private interface Body {
        void run() throws Throwable;
    }

    private volatile @Nullable Outcome<T> outcome;
    /** Internal listeners, run on the completing thread; null once completed. Guarded by this. */
    private @Nullable List<Runnable> listeners = new ArrayList<>(2);

    static <T> PromiseImpl<T> succeeded(T value) {
        PromiseImpl<T> p = new PromiseImpl<>();
        p.ok(value);
        return p;
    }

    static <T> PromiseImpl<T> failedWith(Failure failure) {
        PromiseImpl<T> p = new PromiseImpl<>();
        p.fail(failure);
        return p;
    }

    static <T> Promise<List<T>> ofAll(Iterable<? extends Promise<T>> promises) {
        List<Promise<T>> all = new ArrayList<>();
        promises.forEach(all::add);
        PromiseImpl<List<T>> out = new PromiseImpl<>();
        if (all.isEmpty()) {
            out.ok(Collections.emptyList());
            return out;
        }
        Object[] values = new Object[all.size()];
        Failure[] failures = new Failure[all.size()];
        AtomicInteger left = new AtomicInteger(all.size());
        for (int i = 0; i < all.size(); i++) {
            int index = i;
            whenDone(all.get(i), (value, failure) -> {
                values[index] = value;
                failures[index] = failure;
                if (left.decrementAndGet() == 0) {
                    Failure first = Arrays.stream(failures).filter(f -> f != null).findFirst().orElse(null);
                    if (first != null) {
                        out.fail(first);
                    } else {
                        @SuppressWarnings("unchecked") List<T> list = (List<T>) Collections.unmodifiableList(Arrays.asList(values));
                        out.ok(list);
                    }
                }
            });
        }
        return out;
    }

    /** Calls done(value, failure) once p is complete; directly for our own promises. */
    private static <T> void whenDone(Promise<T> p, BiConsumer<? super T, Failure> done) {
        if (p instanceof PromiseImpl<T> own) {
            own.onDone(() -> done.accept(own.outcome.value, own.outcome.failure));
        } else {
            p.thenDontWait(value -> done.accept(value, null), failure -> done.accept(null, failure));
        }
    }

    // ---- completion

    @Override
    public void ok(T value) {
        complete(new Outcome<>(value, null));
    }

    @Override
    public void fail(Failure failure) {
        complete(new Outcome<>(null, failure != null ? failure : Failure.error(logBug(new NullPointerException("failure")))));
    }

    private void complete(Outcome<T> result) {
        List<Runnable> toRun;
        synchronized (this) {
            if (outcome != null) {
                return; // the first completion wins
            }
            outcome = result;
            toRun = listeners;
            listeners = null;
        }
        toRun.forEach(Runnable::run);
    }

    private void completeFrom(Outcome<? extends T> result) {
        complete(new Outcome<>(result.value, result.failure));
    }

    private void onDone(Runnable listener) {
        synchronized (this) {
            if (outcome == null) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    @Override
    public Promise<Void> abort() {
        fail(Failure.ofReason(Failure.BasicReason.ABORTED, "The promise was aborted"));
        return Promise.okVoid();
    }

    // ---- where callbacks run

    /** The executor of the registering context: the attached actor's run context, else the static one. */
    private static Executor here() {
        StageAccess stage = StageAccess.stageAccess();
        if (!stage.isActorAttached()) {
            return stage::staticSchedule;
        }
        ActorContext context = ActorAccess.context(stage.currentActor());
        RunContext runContext = context.currentRunContext();
        return r -> {
            try {
                context.schedule(runContext, r);
            } catch (IllegalArgumentException e) {
                if (runContext == RunContext.NONE) {
                    throw e;
                }
                // The transaction that registered the callback has ended: run it outside.
                context.actorLog().developerLogger().yellow("Promise callback moved out of the ended " + runContext, e);
                context.schedule(RunContext.NONE, r);
            }
        };
    }

    /** Registers user code: it runs in the registering context once this promise is complete. */
    private void then(Consumer<Outcome<T>> body) {
        Executor where = here();
        onDone(() -> where.execute(() -> body.accept(outcome)));
    }

    private void guarded(Body body) {
        try {
            body.run();
        } catch (Throwable t) {
            fail(failureOf(t));
        }
    }

    private static Failure failureOf(Throwable t) {
        return t instanceof ActorRuntimeException e ? e.failure() : Failure.error(logBug(t));
    }

    private static Uuid logBug(Throwable t) {
        StageAccess stage = StageAccess.stageAccess();
        return stage.isActorAttached() ? stage.currentActor().logBug(t) : stage.staticLogException(t);
    }

    private void follow(@Nullable Promise<? extends T> next) {
        if (next == null) {
            fail(failureOf(new NullPointerException("A callback returned no promise")));
        } else {
            whenDone(next, (value, failure) -> completeFrom(new Outcome<>(value, failure)));
        }
    }

    // ---- combinators

    @Override
    public <R> Promise<R> thenAwait(Function<? super T, ? extends Promise<R>> fn) {
        PromiseImpl<R> out = new PromiseImpl<>();
        Executor where = here();
        onDone(() -> {
            Outcome<T> o = outcome;
            if (o.failure != null) {
                out.fail(o.failure);
            } else {
                where.execute(() -> out.guarded(() -> out.follow(fn.apply(o.value))));
            }
        });
        return out;
    }

    @Override
    public <R> Promise<R> thenAwait(Supplier<? extends Promise<R>> fn) {
        return thenAwait(ignored -> fn.get());
    }

    @Override
    public <R> Promise<R> thenMap(Function<? super T, ? extends R> fn) {
        PromiseImpl<R> out = new PromiseImpl<>();
        Executor where = here();
        onDone(() -> {
            Outcome<T> o = outcome;
            if (o.failure != null) {
                out.fail(o.failure);
            } else {
                where.execute(() -> out.guarded(() -> out.ok(fn.apply(o.value))));
            }
        });
        return out;
    }

    @Override
    public Promise<T> catchThenAwait(Function<? super Failure, ? extends Promise<T>> fn) {
        PromiseImpl<T> out = new PromiseImpl<>();
        Executor where = here();
        onDone(() -> {
            Outcome<T> o = outcome;
            if (o.failure == null) {
                out.ok(o.value);
            } else {
                where.execute(() -> out.guarded(() -> out.follow(fn.apply(o.failure))));
            }
        });
        return out;
    }

    @Override
    public Promise<T> catchThenDontWait(Consumer<? super Failure> fn) {
        PromiseImpl<T> out = new PromiseImpl<>();
        Executor where = here();
        onDone(() -> {
            Outcome<T> o = outcome;
            if (o.failure == null) {
                out.ok(o.value);
            } else {
                where.execute(() -> out.guarded(() -> {
                    fn.accept(o.failure);
                    out.ok(null);
                }));
            }
        });
        return out;
    }

    @Override
    public Promise<T> thenDontWait(Consumer<? super T> ok, Consumer<? super Failure> fail) {
        PromiseImpl<T> out = new PromiseImpl<>();
        then(o -> out.guarded(() -> {
            if (o.failure != null) {
                fail.accept(o.failure);
                out.ok(null);
            } else {
                ok.accept(o.value);
                out.ok(o.value);
            }
        }));
        return out;
    }

    @Override
    public Promise<T> thenDontWait(Runnable ok, Consumer<? super Failure> fail) {
        return thenDontWait(ignored -> ok.run(), fail);
    }

    @Override
    public Promise<T> always(Runnable r) {
        PromiseImpl<T> out = new PromiseImpl<>();
        then(o -> out.guarded(() -> {
            r.run();
            out.completeFrom(o);
        }));
        return out;
    }

    @Override
    public Promise<T> withTimeout() {
        return withTimeout(DEFAULT_TIMEOUT_MILLIS);
    }

    @Override
    public Promise<T> withTimeout(long millis) {
        PromiseImpl<T> out = new PromiseImpl<>();
        ScheduledFuture<?> timer = TIMER.schedule(() -> out.fail(Failure.ofReason(Failure.BasicReason.TIMEOUT,
                "No result within " + millis + " ms")), millis, TimeUnit.MILLISECONDS);
        onDone(() -> {
            timer.cancel(false);
            out.completeFrom(outcome);
        });
        return out;
    }

    @Override
    public Promise<Void> asVoid() {
        PromiseImpl<Void> out = new PromiseImpl<>();
        onDone(() -> out.completeFrom(new Outcome<>(null, outcome.failure)));
        return out;
    }

    @Override
    public Promise<T> save() {
        return this;
    }

    @Override
    public Promise<T> comment(String text) {
        return this;
    }

    @Override
    public Promise<T> comment(Class<?> usageClass, String usageName, @Nullable String hint, int invisibleStackFrames) {
        return this;
    }

    @Override
    public String toString() {
        Outcome<T> o = outcome;
        return "Promise[" + (o == null ? "pending" : o.failure != null ? "failed: " + o.failure : "ok: " + o.value) + "]";
    }
}
