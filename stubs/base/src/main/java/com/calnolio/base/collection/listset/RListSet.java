// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.listset;

import com.calnolio.base.collection.list.RList;

/** Read view of an ordered list without duplicates. */
public interface RListSet<E> extends RList<E> {
}
