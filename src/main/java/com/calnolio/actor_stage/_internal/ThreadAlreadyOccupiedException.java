/*
 * A checked exception reporting that a thread already has another named execution context attached
 * when one more is attached.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ThreadAlreadyOccupiedException extends Exception {

  ThreadAlreadyOccupiedException(@NotNull ExecutionContext context, @NotNull Thread thread) {
    super("Another context '" + context.getName() + "' is already attached to thread '" + thread + "'");
  }
}
