// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

/** Where work of an actor runs: inside one transaction, or NONE (outside any, on the actor's own context). */
public interface RunContext {

    RunContext NONE = new RunContext() {
        @Override
        public boolean isCurrentContext() {
            return true;
        }

        @Override
        public void addContextTerminationHandler(Object id, Runnable handler) {
            // NONE never ends
        }

        @Override
        public void removeContextTerminationHandler(Object id) {
        }

        @Override
        public String toString() {
            return "RunContext.NONE";
        }
    };

    boolean isCurrentContext();

    /** handler runs when this context ends; at once if it has already ended. */
    void addContextTerminationHandler(Object id, Runnable handler);

    void removeContextTerminationHandler(Object id);
}
