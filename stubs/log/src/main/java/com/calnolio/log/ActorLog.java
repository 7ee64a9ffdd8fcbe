// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

/** The three logs of one source system (a stage or an actor). */
public interface ActorLog {
    Log defectLogger();

    Log developerLogger();

    Log applicationLogger();

    Log getLog(LogType type);
}
