// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.binding;

/** Synchronisation state of an observed collection. */
public enum State {
    UNINITIALISED, UNSYNCHRONIZED, RETRIEVING, SYNCHRONIZED, ERROR
}
