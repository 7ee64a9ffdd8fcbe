// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.api;

/** Marker of actor APIs. */
public interface ActorApi {
}
