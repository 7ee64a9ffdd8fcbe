// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

/** Settings of a log manager; this replacement has none. */
public final class ActorLogConfig {
    public ActorLogConfig() {
    }
}
