// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

public class ObjectbaseException extends Exception {
    public ObjectbaseException(String message) {
        super(message);
    }

    public ObjectbaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
