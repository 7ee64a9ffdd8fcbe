// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

/** Options for creating a file-based objectbase; this replacement has none. */
public final class CreateOptions {
}
