// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** A small beamable value; beamed like any other Beamable. */
public interface BeamableParticle extends Beamable {
}
