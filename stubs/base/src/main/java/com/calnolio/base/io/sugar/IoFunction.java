
package com.calnolio.base.io.sugar;

import java.io.IOException;

@FunctionalInterface
public interface IoFunction<T, R> {
    R apply(T t) throws IOException;
}
