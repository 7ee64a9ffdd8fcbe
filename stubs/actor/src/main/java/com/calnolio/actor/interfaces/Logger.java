// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.interfaces;

import com.calnolio.base.misc.Uuid;
import com.calnolio.log.records.LogRecord;

/** Logging as actors offer it; every call returns the id of the written record. */
public interface Logger {
    Uuid log(String text);

    Uuid logBug(Throwable t);

    Uuid logAdminRecord(LogRecord.Severity severity, String message, String details);
}
