// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Types {
    private Types() {}

    public static final Type STRING = new Type("String");
    public static final Type INT = new Type("int");
    public static final Type LONG = new Type("long");
    public static final Type BOOLEAN = new Type("boolean");
    public static final Type DOUBLE = new Type("double");
    public static final Type BYTE = new Type("byte");

    /** The type of a beamable class (BeamInfo.type). */
    public static Type of(Class<?> beamClass) {
        return new Type(beamClass.getName());
    }

    public static Type nullable(Type type) {
        return new Type(type + "?");
    }

    public static Type generified(Type raw, Type... params) {
        return new Type(raw + Arrays.stream(params).map(Type::toString).collect(Collectors.joining(",", "<", ">")));
    }
}
