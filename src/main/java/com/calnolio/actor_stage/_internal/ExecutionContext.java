package com.calnolio.actor_stage._internal;

import com.calnolio.actor.Actor;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor._stageintegration.ThreadUtil;
import com.calnolio.actor._stageintegration.Tracer;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import org.jetbrains.annotations.Async;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs runnables on behalf of an optional {@link Actor}, one at a time, through an
 * {@link ExecutorInterface}.
 *
 * <p>Runnables are executed in tasks. An explicit task is started for every runnable passed to
 * {@link #run} or {@link #schedule}; an implicit task is started when something is enqueued while
 * this context is attached to the current thread but no task is running. Each task drains its
 * ordinary queue and its deferred queue before it ends.
 */
@EnhancedBySuperJava
public final class ExecutionContext {

    /**
     * Context attached to each thread by attachContextToCurrentThread; consulted only when no task
     * is active on that thread.
     */
    private static final ThreadLocal<ExecutionContext> CONTEXT_HOLDER = new ThreadLocal<>();
    /**
     * Task being drained on this thread, or a pending implicit task that enqueue started and that
     * has not been drained yet.
     */
    private static final ThreadLocal<Task> ACTIVE_TASK = new ThreadLocal<>();

    /** The actor that might be "attached" to this context, null if none. */
    @Nullable
    private final Actor actor;
    private final @NotNull String name;
    private final @NotNull ExecutorInterface executor;

    private final @NotNull Consumer<Throwable> errorHandler;

    /**
     * Checked only in dispatch: once set, later runnables are dropped, but entries already in the
     * running task's queues still run.
     */
    private boolean stopped;

    ExecutionContext(@Nullable Actor actor, @NotNull String name, @NotNull ExecutorInterface executor,
            @NotNull Consumer<Throwable> errorHandler) {
        this.actor = actor;
        this.name = name;
        this.executor = executor;
        this.errorHandler = errorHandler;
    }

    public @NotNull String getName() {
        return name;
    }

    public void run(@NotNull Runnable runnable) {
        run(runnable, null);
    }

    public void run(@NotNull Runnable runnable, @Nullable Tracer.Origin origin) {
        dispatch(new QueuedRunnable(runnable, origin));
    }

    public void schedule(@NotNull RunContext runContext,
                         @Async.Schedule @NotNull Runnable runnable) {
        schedule(runContext, runnable, null);
    }

    public void schedule(@NotNull RunContext runContext,
                         @Async.Schedule @NotNull Runnable runnable,
                         @Nullable Tracer.Origin origin) {
        QueuedRunnable queuedRunnable = new QueuedRunnable(runnable, origin);
        executor.schedule(runContext, () -> {
            dispatch(queuedRunnable);
        });
    }

    /**
     * Calling run from inside an explicit task on the same thread fails, even after stop; enqueue
     * is the way to add work there.
     */
    private void dispatch(@NotNull QueuedRunnable queuedRunnable) {
        Task activeTask = ACTIVE_TASK.get();
        if (activeTask != null && activeTask.kind == TaskKind.EXPLICIT) {
            throw new IllegalStateException("Another explicit task is running on the same thread. " +
                    "Recursion is not allowed.");
        }

        if (activeTask != null) {
            // Finish the pending implicit task before running the new one, even once stopped,
            // since its entries were queued before.
            assert activeTask.kind == TaskKind.IMPLICIT;
            // This clears ACTIVE_TASK when it ends, so the new explicit task below passes the
            // assertion in executeTask.
            executeTask(activeTask);
        }

        if (stopped) {
            return; //ignore runnables
        }
        executeTask(new Task(this, queuedRunnable));
    }

    /**
     * Runs the task's queued runnables until both of its queues are empty. The task is the
     * ACTIVE_TASK while this runs and is removed from it at the end.
     */
    private void executeTask(@NotNull Task activeTask) {
        assert ACTIVE_TASK.get() == null || ACTIVE_TASK.get() == activeTask : "called executeTask(...) without checking ACTIVE_TASK";

        if (actor != null) {
            ActorAccess.setCurrentAvatar(actor, ActorAccess.getActorAvatar(actor));
        }

        ACTIVE_TASK.set(activeTask);

        // The ordinary queue is fully drained before each single deferred entry. With deferred D1,
        // D2, where D1 enqueues A, the order is D1, A, D2.
        while (!activeTask.runnables.isEmpty() || !activeTask.deferred.isEmpty()) {
            while (!activeTask.runnables.isEmpty()) {
                runQueued(activeTask.runnables.remove());
            }

            if (!activeTask.deferred.isEmpty()) {
                runQueued(activeTask.deferred.remove());
            }
        }

        // Reached even when runnables fail, because runGuarded absorbs every throwable they raise.
        ACTIVE_TASK.remove();
    }

    private void runQueued(@NotNull QueuedRunnable queuedRunnable) {
        runGuarded(queuedRunnable.runnable, queuedRunnable.origin);
    }

    private void runGuarded(@Async.Execute @NotNull Runnable runnable,
                            @Nullable Tracer.Origin origin) {
        // A failing runnable does not end the task; its error goes to errorHandler and the next
        // entry runs.
        try {
            Tracer.withOrigin(origin, runnable);
        } catch (Throwable t) {
            // If the handler itself fails, that throwable is added as suppressed to the original
            // and both are printed instead of propagating.
            try {
                Tracer.enhanceThrowable(t, origin);
                errorHandler.accept(t);
            } catch (Throwable t2) {
                t.addSuppressed(t2);
                // Do not rethrow from here; just print it
                t.printStackTrace();
            }
        }
    }

    /**
     * Throws rather than returning null when the current context has no actor or there is none.
     */
    public @NotNull static Actor currentActor() {
        ExecutionContext currentContext = currentContext();
        if (currentContext != null && currentContext.actor != null) {
            return currentContext.actor;
        } else {
            throw new IllegalStateException("No actor running on the current thread: " + ThreadUtil.currentThreadInfo());
        }
    }

    /**
     * Enqueues a procedure on the current task, starting an implicit task if none is running.
     */
    void enqueue(@Async.Schedule @NotNull Runnable runnable, @Nullable Tracer.Origin origin) {
        // Throws unless this context is current on this thread, either through an active task or
        // an attachment.
        checkCurrentContext();
        currentTask().runnables.add(new QueuedRunnable(runnable, origin));
    }

    /**
     * Enqueues a procedure like {@link #enqueue}, but on the deferred queue, which runs one entry
     * each time the ordinary queue has been drained.
     */
    void enqueueDeferred(@Async.Schedule @NotNull Runnable runnable, @Nullable Tracer.Origin origin) {
        checkCurrentContext();
        currentTask().deferred.add(new QueuedRunnable(runnable, origin));
    }

    /**
     * Signal that this context should stop processing runnables.
     */
    void stop() {
        // Only callable from this context's own thread; the flag is set before the executor is
        // told to stop.
        checkCurrentContext();
        stopped = true;
        executor.stop();
    }

    /**
     * Returns {@code true} if an {@link Actor} is attached to an {@link ExecutionContext} which is
     * running on the current thread.
     */
    public static boolean isActorAttached() {
        ExecutionContext currentContext = currentContext();
        return currentContext != null && currentContext.actor != null;
    }

    /**
     * Attaches the context of the running explicit task to the current thread. You have to call
     * {@link #detachContextFromCurrentThread()} later.
     * <p>
     * CAUTION: This method is dangerous, it's trivially possible to leave the program in an
     * inconsistent state by using it incorrectly.
     *
     * @throws ThreadAlreadyOccupiedException if there is already an {@link ExecutionContext}
     *                                        attached to the current thread
     * @throws IllegalStateException          if no explicit task is running on the current thread
     */
    public static void attachContextToCurrentThread() throws ThreadAlreadyOccupiedException {
        Task task = ACTIVE_TASK.get();
        if (task == null || task.kind != TaskKind.EXPLICIT) {
            throw new IllegalStateException("attachContextToCurrentThread() is called from outside of an explicit task");
        }
        if (CONTEXT_HOLDER.get() != null) {
            throw new ThreadAlreadyOccupiedException(CONTEXT_HOLDER.get(), Thread.currentThread());
        }
        // The context stays attached after the explicit task ends, so later enqueue calls on this
        // thread start implicit tasks.
        CONTEXT_HOLDER.set(task.context);
    }

    /**
     * Detaches the context of the running explicit task from the current thread, see
     * {@link ExecutionContext#attachContextToCurrentThread()}.
     *
     * @throws IllegalStateException if no explicit task is running on the current thread
     * @throws IllegalStateException if the task's context is not attached to the current thread
     */
    public synchronized static void detachContextFromCurrentThread() {
        Task task = ACTIVE_TASK.get();
        if (task == null || task.kind != TaskKind.EXPLICIT) {
            throw new IllegalStateException("detachContextFromCurrentThread() is called from outside of an explicit task");
        }

        if (CONTEXT_HOLDER.get() != task.context) {
            throw new IllegalStateException("Context '" + task.context.name + "' is not attached to this thread");
        }
        CONTEXT_HOLDER.remove();
    }

    /**
     * Returns the running task, or starts an implicit one when the context is only attached to the
     * thread.
     */
    private @NotNull Task currentTask() {
        Task task = ACTIVE_TASK.get();
        if (task != null) {
            assert task.context == this : "checkCurrentContext() has not been called";
            return task;
        } else {
            assert CONTEXT_HOLDER.get() == this : "checkCurrentContext() has not been called";
            return startImplicitTask();
        }
    }

    private Task startImplicitTask() {
        assert ACTIVE_TASK.get() == null : "there is already a task running";
        assert CONTEXT_HOLDER.get() == this : "checkCurrentContext() has not been called";

        // Set before scheduling, so every enqueue made before the drain lands in this same task.
        ACTIVE_TASK.set(new Task(this, TaskKind.IMPLICIT));
        // The empty runnable is only a trigger: when dispatch runs it on a thread where this
        // implicit task is still active, it drains that task first.
        schedule(RunContext.NONE, () -> {
        });
        return ACTIVE_TASK.get();
    }

    private void checkCurrentContext() {
        ExecutionContext currentContext = currentContext();
        if (currentContext != this) {
            throw new IllegalStateException("Method called from wrong thread.\n" +
                    "  Expected context: " + name + "\n" +
                    "  Actual context:   " + (currentContext != null ?
                    currentContext.name :
                    "<none> on thread " + ThreadUtil.currentThreadInfo()
            ));
        }
    }

    /**
     * An active task's context takes precedence over the context attached to the thread.
     */
    private static @Nullable ExecutionContext currentContext() {
        Task task = ACTIVE_TASK.get();
        if (task == null) {
            return CONTEXT_HOLDER.get();
        } else {
            return task.context;
        }
    }

    @EnhancedBySuperJava
    private static final class QueuedRunnable {
        private final @NotNull Runnable runnable;
        private final @Nullable Tracer.Origin origin;

        private QueuedRunnable(@NotNull Runnable runnable, @Nullable Tracer.Origin origin) {
            this.runnable = runnable;
            this.origin = origin;
        }
    }

    @EnhancedBySuperJava
    private enum TaskKind {
        /**
         * A task started for a runnable passed to {@link #run} or {@link #schedule}.
         */
        EXPLICIT,
        /**
         * A task started when something is enqueued from the attached thread while no task is
         * running.
         */
        IMPLICIT,
    }

    @EnhancedBySuperJava
    private static final class Task {
        private final @NotNull TaskKind kind;

        private final @NotNull ExecutionContext context;

        /**
         * The runnables of this task, processed in order.
         */
        private final @NotNull Queue<QueuedRunnable> runnables;
        /**
         * Runnables enqueued using {@link #enqueueDeferred}; one of them runs each time the
         * ordinary queue has been drained.
         */
        private final @NotNull Queue<QueuedRunnable> deferred;

        private Task(@NotNull ExecutionContext context, @NotNull TaskKind kind) {
            this.context = context;
            this.kind = kind;
            this.runnables = new ArrayDeque<>();
            this.deferred = new ArrayDeque<>();
        }

        /**
         * Explicit tasks always start with the runnable passed to run or schedule as their first
         * entry.
         */
        private Task(@NotNull ExecutionContext context, @NotNull QueuedRunnable first) {
            this(context, TaskKind.EXPLICIT);
            runnables.add(first);
        }
    }
}
