// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

import java.util.Objects;

/** A completed outcome: a value or a failure. */
public final class Result<T> {

    private final T value;
    private final Failure failure;

    private Result(T value, Failure failure) {
        this.value = value;
        this.failure = failure;
    }

    public static <T> Result<T> ok(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failed(Failure failure) {
        return new Result<>(null, Objects.requireNonNull(failure, "failure"));
    }

    public boolean isSucceeded() {
        return failure == null;
    }

    public T value() {
        if (failure != null) {
            throw new IllegalStateException("The result failed: " + failure);
        }
        return value;
    }

    public Failure failure() {
        if (failure == null) {
            throw new IllegalStateException("The result succeeded");
        }
        return failure;
    }

    @Override
    public String toString() {
        return failure == null ? "ok: " + value : "failed: " + failure;
    }
}
