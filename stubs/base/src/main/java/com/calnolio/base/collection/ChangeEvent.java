// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

/** A change of a collection; replicate() gives its beamable snapshot. */
public interface ChangeEvent<T extends RCollection, R extends ChangeEventReplication> {
    int newRevision();

    R replicate();
}
