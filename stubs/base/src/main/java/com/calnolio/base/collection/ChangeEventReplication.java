// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

import com.calnolio.base.scotty.Beamable;

/** Beamable snapshot of a change event; restored against the receiving side's copy. */
public interface ChangeEventReplication extends Beamable {
}
