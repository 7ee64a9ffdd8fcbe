
package com.calnolio.base.io.sugar;

import java.io.IOException;

@FunctionalInterface
public interface IoRunnable {
    void run() throws IOException;
}
