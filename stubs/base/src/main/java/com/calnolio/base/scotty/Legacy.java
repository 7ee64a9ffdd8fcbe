// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** Support for data written before a field existed (see BeamInfo.added). */
public final class Legacy {
    private Legacy() {}

    /** Access to the fields present in old data. */
    public interface FieldValuesAccess {
    }
}
