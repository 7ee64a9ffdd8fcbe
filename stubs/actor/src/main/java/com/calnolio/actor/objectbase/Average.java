// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

/**
 * A running average over the values it is given.
 */
public interface Average {

    /** The value set last. */
    Long getCurrentValue();

    Double getAverage();

    void set(Long newValue);
}
