// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

/** Writes one value, e.g. an element of a generic beamable. */
@FunctionalInterface
public interface GenericWriter<T> {
    void write(ValueWriter writer, T value) throws IOException;

    /** The index-th parameter writer handed to writeBeamable, or writeAny when there is none. */
    @SuppressWarnings("unchecked")
    static <E> GenericWriter<E> param(GenericWriter<?>[] params, int index) {
        return params != null && index < params.length && params[index] != null ? (GenericWriter<E>) params[index] : ValueWriter::writeAny;
    }
}
