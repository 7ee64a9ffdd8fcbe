// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** Implemented by beamable enums; beamed as id + ordinal. */
public interface BeamableEnum extends Beamable {
}
