// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.timer;

/** Handle of a scheduled task (see TaskScheduler). */
public interface TimerId {
}
