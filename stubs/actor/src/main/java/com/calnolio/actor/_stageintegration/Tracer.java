// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import org.jetbrains.annotations.Nullable;

/** Hooks for tracing asynchronous origins; this replacement records none. */
public final class Tracer {

    private Tracer() {
    }

    /** Where asynchronous work was scheduled from (nothing is recorded here). */
    public static final class Origin {
    }

    /** Runs r; throwables propagate. */
    public static void withOrigin(@Nullable Origin origin, Runnable r) {
        r.run();
    }

    public static void enhanceThrowable(Throwable t) {
    }

    public static void enhanceThrowable(Throwable t, @Nullable Origin origin) {
    }
}
