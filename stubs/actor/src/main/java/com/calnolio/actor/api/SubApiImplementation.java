// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.api;

import com.calnolio.actor.Actor;

/** Implements a sub-API of a parent actor. */
public abstract class SubApiImplementation {

    private final Actor parent;

    protected SubApiImplementation(Actor parent, Class<? extends ActorApi> apiRoot, String path) {
        this.parent = parent;
    }

    protected Actor parentActor() {
        return parent;
    }
}
