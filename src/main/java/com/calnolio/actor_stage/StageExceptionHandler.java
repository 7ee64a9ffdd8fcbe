package com.calnolio.actor_stage;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * The handler receives the stage itself together with the throwable that nothing caught.
 */
@FunctionalInterface
@EnhancedBySuperJava
public interface StageExceptionHandler {

    /**
     * The exception handler for any {@link Throwable throwable} which was not caught beforehand.
     */
    void handle(Stage stage, @NotNull Throwable throwable);
}
