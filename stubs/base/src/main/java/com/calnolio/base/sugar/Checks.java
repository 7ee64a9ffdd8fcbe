
package com.calnolio.base.sugar;

public final class Checks {
    private Checks() {}

    public static void checkArgument(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    public static void checkState(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    public static <T> T checkStateNotNull(T value) {
        return checkStateNotNull(value, "unexpected null");
    }

    public static <T> T checkStateNotNull(T value, String message) {
        if (value == null) throw new IllegalStateException(message);
        return value;
    }

    public static void checkStateNull(Object value) {
        checkStateNull(value, "expected null, got " + value);
    }

    public static void checkStateNull(Object value, String message) {
        if (value != null) throw new IllegalStateException(message);
    }
}
