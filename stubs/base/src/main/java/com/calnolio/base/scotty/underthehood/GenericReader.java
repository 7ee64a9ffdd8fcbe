// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

/** Reads one value, e.g. an element of a generic beamable. */
@FunctionalInterface
public interface GenericReader<T> {
    T read(ValueReader reader) throws IOException;
}
