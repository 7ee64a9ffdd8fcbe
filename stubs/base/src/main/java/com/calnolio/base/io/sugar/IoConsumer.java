
package com.calnolio.base.io.sugar;

import java.io.IOException;

@FunctionalInterface
public interface IoConsumer<T> {
    void accept(T t) throws IOException;
}
