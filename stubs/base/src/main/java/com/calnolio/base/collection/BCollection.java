// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

/** Marker of every collection kind. */
public interface BCollection {
}
