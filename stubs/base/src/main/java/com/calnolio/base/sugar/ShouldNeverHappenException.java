
package com.calnolio.base.sugar;

public class ShouldNeverHappenException extends RuntimeException {
    public ShouldNeverHappenException(String message) {
        super(message);
    }

    public ShouldNeverHappenException(Throwable cause) {
        super(cause);
    }
}
