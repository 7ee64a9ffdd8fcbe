// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.base.misc.Uuid;

/** Writes records of one LogType; each call returns the new record's id. The message may be null. */
public interface Log {
    Uuid green(String message);

    Uuid yellow(String message);

    Uuid yellow(String message, Throwable t);

    Uuid red(String message);

    Uuid red(String message, Throwable t);
}
