// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** A beamable object with fields (as opposed to enums and particles). */
public interface BeamableObject extends Beamable {
}
