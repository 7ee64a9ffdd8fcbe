// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** The tag byte in front of every beamed value. */
final class Tags {
    private Tags() {}

    static final int NULL = 0, BOOLEAN = 1, BYTE = 2, INT = 3, LONG = 4, DOUBLE = 5, STRING = 6,
            BOOLEANS = 7, BYTES = 8, INTS = 9, LONGS = 10, DOUBLES = 11, OBJECT = 12, ENUM = 13, SEQUENCE = 14, MAP = 15;

    private static final String[] NAMES = {"null", "boolean", "byte", "int", "long", "double", "String",
            "boolean[]", "byte[]", "int[]", "long[]", "double[]", "object", "enum", "sequence", "map"};

    static String name(int tag) {
        return tag >= 0 && tag < NAMES.length ? NAMES[tag] : "bad tag " + tag;
    }
}
