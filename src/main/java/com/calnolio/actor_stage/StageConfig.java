package com.calnolio.actor_stage;

import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.concurrent.TimeUnit;

/**
 * Immutable to outside code. Only the nested Builder writes the fields, and only preset() and
 * custom() create instances.
 */
@EnhancedBySuperJava
public final class StageConfig implements Cloneable {

    /**
     * Returns a stage config with pre-defined settings.
     */
    public static StageConfig preset() {
        // Each call returns a new instance holding the defaults below.
        return new StageConfig();
    }

    /**
     * Returns a config builder which has to be used to create an own config.
     */
    public static Builder custom() {
        return new Builder();
    }

    /**
     * Scales with the machine. For example, 8 available processors give 16 event loop threads.
     */
    private int actorPoolSize = Runtime.getRuntime().availableProcessors() * 2;
    private int workerPoolSize = 20;
    private int internalBlockingPoolSize = 20;
    private long checkInterval = 1;
    private TimeUnit checkIntervalUnit = TimeUnit.SECONDS;
    /**
     * Defaults are warning 1 s, actor stop 2 s and worker error 10 min. The builder does not
     * require the warning threshold to stay below the actor threshold.
     */
    private long warningThreshold = 1;
    private TimeUnit warningThresholdUnit = TimeUnit.SECONDS;
    private long actorExecutionThreshold = 2;
    private TimeUnit actorExecutionThresholdUnit = TimeUnit.SECONDS;
    private long workerExecutionThreshold = 10;
    private TimeUnit workerExecutionThresholdUnit = TimeUnit.MINUTES;

    /**
     * The size of any stage's event loop pools, both for the actors and the workers. Increasing this
     * increases throughput if enough handlers can run at the same time without affecting the other
     * operations on the pool, i.e. if the event loop of an actor is temporarily blocked by an handler
     * with much work, other handlers can be executed on another pool thread.
     * <p>
     * <b>Important Note:</b> The event loop pools are the pools that are responsible for running the
     * actor handlers and any callbacks on promises, i.e. every "synchronized(){}" area of actors or
     * workers.
     *
     * @see StageConfig.Builder#actorPoolSize(int)
     */
    public int actorPoolSize() {
        return actorPoolSize;
    }

    /**
     * The pool size of any stage's worker pool. This pool can be used to run blocking functions
     * without blocking other parts of the application. Note that it's bad practice to run code in
     * this pool that isn't actually blocking.
     * <p><b>Important Note:</b> Running blocking code, i.e.
     * directly accessing the file system, should <b>always</b> be done in a worker pool.
     *
     * @see StageConfig.Builder#workerPoolSize(int)
     */
    public int workerPoolSize() {
        return workerPoolSize;
    }

    /**
     * The pool size of the blocking worker pools the stage manages internally. Increasing this could in theory
     * increase throughput if multiple blocking operations are handled at the same time, but usually that's not
     * necessary.
     * <p>
     * <b>Important Note:</b> The worker pools are typically used to run any kind of <b>heavy/blocking computations</b>
     * or to facilitate communication with a <b>database or a http endpoint</b>.
     *
     * @see StageConfig.Builder#internalBlockingPoolSize(int)
     */
    public int internalBlockingPoolSize() {
        return this.internalBlockingPoolSize;
    }

    /**
     * The time interval between two thread monitor checks. By default, this is 1 second.
     *
     * @see StageConfig.Builder#checkInterval(int, TimeUnit)
     */
    public long checkInterval() {
        return checkInterval;
    }

    /**
     * Returns the associated time unit of {@link #checkInterval()}. By default, this is {@code TimeUnit.SECONDS}.
     *
     * @see StageConfig.Builder#checkInterval(int, TimeUnit)
     */
    public TimeUnit checkIntervalUnit() {
        return checkIntervalUnit;
    }

    /**
     * The threshold after which a warning is logged, if an event loop thread takes longer than this
     * value long to execute. By default, this is 1 second.
     *
     * @see StageConfig.Builder#warningThreshold(int, TimeUnit)
     */
    public long warningThreshold() {
        return warningThreshold;
    }

    /**
     * Returns the associated time unit of {@link #warningThreshold()}. By default, this is {@code TimeUnit.SECONDS}.
     *
     * @see StageConfig.Builder#warningThreshold(int, TimeUnit)
     */
    public TimeUnit warningThresholdUnit() {
        return warningThresholdUnit;
    }

    /**
     * Any actor execution threshold after which both an error is logged and the actor gets stopped automatically.
     * By default, this is 2 seconds.
     *
     * @see StageConfig.Builder#actorExecutionThreshold(int, TimeUnit)
     */
    public long actorExecutionThreshold() {
        return this.actorExecutionThreshold;
    }

    /**
     * Returns the associated time unit of {@link #actorExecutionThreshold()}. By default, this is
     * {@code TimeUnit.SECONDS}.
     *
     * @see StageConfig.Builder#actorExecutionThreshold(int, TimeUnit)
     */
    public TimeUnit actorExecutionThresholdUnit() {
        return this.actorExecutionThresholdUnit;
    }

    /**
     * Any worker execution threshold after which an error is logged.
     * By default, this is 10 minutes.
     *
     * @see StageConfig.Builder#workerExecutionThreshold(int, TimeUnit)
     */
    public long workerExecutionThreshold() {
        return this.workerExecutionThreshold;
    }

    /**
     * Returns the associated time unit of {@link #workerExecutionThreshold()}. By default, this is
     * {@code TimeUnit.MINUTES}.
     *
     * @see StageConfig.Builder#workerExecutionThreshold(int, TimeUnit)
     */
    public TimeUnit workerExecutionThresholdUnit() {
        return workerExecutionThresholdUnit;
    }

    /**
     * Field initializers supply the defaults, so preset() and a fresh Builder start from the same
     * values.
     */
    private StageConfig() { }

    @EnhancedBySuperJava
    public static final class Builder {

        /**
         * The builder edits one config instance directly and hands out a copy of it at build time.
         */
        private final StageConfig config = new StageConfig();

        private Builder() { }

        /**
         * Builds the configured stage config with the customized settings.
         */
        public StageConfig build() {
            // Returns a copy every time, so setter calls made after build() do not change configs
            // already handed out.
            try {
                return (StageConfig) config.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Sets the size of any stage's event loop pools. Must be at least 1.
         *
         * @see StageConfig#actorPoolSize()
         */
        public Builder actorPoolSize(int size) {
            // Zero and negative sizes are rejected. Upper bounds are not checked.
            Checks.checkArgument(size > 0, "Provided size must be at least 1!");
            this.config.actorPoolSize = size;
            return this;
        }

        /**
         * Sets the pool size of any stage's worker pool. Must be at least 1.
         *
         * @see StageConfig#workerPoolSize()
         */
        public Builder workerPoolSize(int size) {
            Checks.checkArgument(size > 0, "Provide PoolSize must be at least 1!");
            this.config.workerPoolSize = size;
            return this;
        }

        /**
         * Sets the pool size of the blocking worker pools the stage manages internally. Must be at least 1.
         *
         * @see StageConfig#internalBlockingPoolSize()
         */
        public Builder internalBlockingPoolSize(int size) {
            Checks.checkArgument(size > 0, "Provide PoolSize must be at least 1!");
            this.config.internalBlockingPoolSize = size;
            return this;
        }

        /**
         * The time interval between two thread monitor checks. By default, this is 1 second.
         *
         * @see StageConfig#checkInterval()
         */
        public Builder checkInterval(int interval, TimeUnit unit) {
            // The int parameter is widened into the long field. The unit is stored as passed, with
            // no null check here.
            Checks.checkArgument(interval > 0, "Provide interval must be at least 1!");
            this.config.checkInterval = interval;
            this.config.checkIntervalUnit = unit;
            return this;
        }

        /**
         * The threshold after which a warning is logged, if an event loop thread takes longer than this
         * value long to execute. By default, this is 1 second.
         *
         * @see StageConfig#warningThreshold()
         */
        public Builder warningThreshold(int time, TimeUnit unit) {
            Checks.checkArgument(time > 0, "Provide time must be at least 1!");
            this.config.warningThreshold = time;
            this.config.warningThresholdUnit = unit;
            return this;
        }

        /**
         * Any actor execution threshold after which both an error is logged and the actor gets stopped automatically.
         * By default, this is 2 seconds.
         *
         * @see StageConfig#actorExecutionThreshold()
         */
        public Builder actorExecutionThreshold(int time, TimeUnit unit) {
            Checks.checkArgument(time > 0, "Provide time must be at least 1!");
            this.config.actorExecutionThreshold = time;
            this.config.actorExecutionThresholdUnit = unit;
            return this;
        }

        /**
         * Any worker execution threshold after which an error is logged.
         *
         * @see StageConfig#workerExecutionThreshold()
         */
        public Builder workerExecutionThreshold(int time, TimeUnit unit) {
            Checks.checkArgument(time > 0, "Provide time must be at least 1!");
            this.config.workerExecutionThreshold = time;
            this.config.workerExecutionThresholdUnit = unit;
            return this;
        }
    }
}
