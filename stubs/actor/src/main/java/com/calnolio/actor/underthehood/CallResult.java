// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.underthehood;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.base.io.sugar.IoBiConsumer;

import org.jetbrains.annotations.Nullable;

/** What an injected operation returns: the promised value and how to write it (null: no reply bytes). */
public final class CallResult<T> {

    private final Promise<T> promise;
    private final @Nullable IoBiConsumer<T, ReturnValueWriter> returnValueMapper;

    private CallResult(Promise<T> promise, @Nullable IoBiConsumer<T, ReturnValueWriter> returnValueMapper) {
        this.promise = promise;
        this.returnValueMapper = returnValueMapper;
    }

    public static <T> CallResult<T> of(Promise<T> promise, @Nullable IoBiConsumer<T, ReturnValueWriter> returnValueMapper) {
        return new CallResult<>(promise, returnValueMapper);
    }

    public Promise<T> promise() {
        return promise;
    }

    public @Nullable IoBiConsumer<T, ReturnValueWriter> returnValueMapper() {
        return returnValueMapper;
    }
}
