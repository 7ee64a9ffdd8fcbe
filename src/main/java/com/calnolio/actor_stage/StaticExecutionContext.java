/*
 * Holds process-wide defaults for a logger, an exception handler and an executor in volatile
 * static fields, so every thread sees the latest value set. The setters may replace a default at
 * any time. The logger is created lazily on the first read when none was set; the handler starts
 * as a no-op and the executor as a single-thread pool.
 */
package com.calnolio.actor_stage;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.log.ActorLog;
import com.calnolio.log.LogManagerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Provides access to a static, global exception handler, executor and logger used during initialization of an
 * instance of {@link Stage}.
 */
@EnhancedBySuperJava
public final class StaticExecutionContext {

    private static volatile ActorLog logger;
    @NotNull
    private static volatile Consumer<Throwable> exceptionHandler = throwable -> { };
    @NotNull
    private static volatile Executor executor = createDefaultExecutor();

    private StaticExecutionContext() {
        throw new AssertionError("This class cannot be instantiated");
    }

    public static void setLogger(@NotNull ActorLog newLogger) {
        logger = newLogger;
    }

    public static void setExceptionHandler(@NotNull Consumer<Throwable> newExceptionHandler) {
        exceptionHandler = newExceptionHandler;
    }

    public static void setExecutor(@NotNull Executor newExecutor) {
        executor = newExecutor;
    }

    @NotNull
    public static ActorLog getLogger() {
        // The lock makes the null check and the creation one step, so concurrent first readers
        // create only one stageless log. setLogger does not take this lock.
        synchronized (StaticExecutionContext.class) {
            if (logger == null) {
                logger = LogManagerFactory.createStagelessLog();
            }
        }
        return logger;
    }

    @NotNull
    public static Consumer<Throwable> getExceptionHandler() {
        return exceptionHandler;
    }

    @NotNull
    public static Executor getExecutor() {
        return executor;
    }

    @Contract("-> new")
    @NotNull
    private static Executor createDefaultExecutor() {
        // Core size 0 and max 1 with an unbounded queue: tasks run one at a time on at most one
        // thread. Because the queue never fills, a second thread is never made, and the idle
        // thread ends after 10 milliseconds.
        return new ThreadPoolExecutor(0, 1,
                10L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory());
    }

    @EnhancedBySuperJava
    private static final class NamedThreadFactory implements ThreadFactory {

        private static final AtomicInteger threadCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private static final String namePrefix = StaticExecutionContext.class.getSimpleName() + "-";

        private NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        @NotNull
        @Override
        public Thread newThread(@NotNull Runnable runnable) {
            // The counter is static, so names keep rising across factory instances:
            // StaticExecutionContext-1, StaticExecutionContext-2 and so on.
            String threadName = namePrefix + threadCounter.getAndIncrement();
            Thread thread = new Thread(group, runnable, threadName, 0L, false);

            // New threads inherit daemon status and priority from the creating thread. These
            // resets make every pool thread non-daemon with normal priority.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }

            return thread;
        }
    }
}
