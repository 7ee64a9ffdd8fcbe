
package com.calnolio.base.io.sugar;

import java.io.IOException;

@FunctionalInterface
public interface IoBiConsumer<A, B> {
    void accept(A a, B b) throws IOException;
}
