// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor;

import com.calnolio.actor.async.Failure;

/** Carries a Failure through code that throws; promise callbacks turn it back into that failure. */
public class ActorRuntimeException extends RuntimeException {

    private final Failure failure;

    public ActorRuntimeException(Failure failure) {
        super(failure.toString());
        this.failure = failure;
    }

    public Failure failure() {
        return failure;
    }
}
