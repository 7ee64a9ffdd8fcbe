// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

/** Where work of an actor runs: inside one transaction, or NONE (outside any, on the actor's own context). */
public interface RunContext {

    RunContext NONE = new RunContext() {
        @Override
        public String toString() {
            return "RunContext.NONE";
        }
    };
}
