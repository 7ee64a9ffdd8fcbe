// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** A value Scotty can beam; its type is registered by a ScottysAgent under beamId(). */
public interface Beamable {
    BeamId beamId();
}
