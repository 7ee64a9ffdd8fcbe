// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

/** Why a Failure happened. Reasons that travel to other stages must be Beamable. */
public interface Reason {
    int httpStatusCode();
}
