// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;

import java.io.IOException;

/** Handed to a registered read constructor. */
public interface BeamableObjectReader {
    /** The reader positioned at the named field. Fields are read in the order they were written. */
    ValueReader position(String fieldName) throws IOException;

    /** Called at the end of read constructors; nothing to check. */
    void validate(Object obj, BeamInfo<?> info);

    /** The index-th parameter reader handed to readBeamable, or readAny when there is none. */
    <E> GenericReader<E> param(int index);
}
