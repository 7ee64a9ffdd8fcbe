// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.worker;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;

/** An actor the stage starts per call (see ProxyContext.callWorker); its API carries an @ActorApiId. */
public abstract class Worker extends Actor {
    protected Worker(ActorAddress address, String name) {
        super(address, name);
    }
}
