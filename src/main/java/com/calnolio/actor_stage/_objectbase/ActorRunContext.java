package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class ActorRunContext implements RunContext {

    @NotNull
    private final TransactionVerticle owner;
    @NotNull
    private final WMap<Object, Runnable> terminationHandlers = WMap.of();

    /**
     * Once set, newly added handlers run immediately and are never stored.
     */
    private boolean terminated;

    ActorRunContext(@NotNull TransactionVerticle owner) {
        this.owner = owner;
    }

    public boolean isCurrentContext() {
        return TransactionVerticle.current() == this.owner;
    }

    @NotNull
    TransactionVerticle getOwner() {
        return this.owner;
    }

    public void addContextTerminationHandler(Object id, Runnable handler) {
        // A handler added after terminate() runs at once, so it is not silently dropped.
        if (terminated) {
            handler.run();
        } else {
            terminationHandlers.inject(id, handler);
        }
    }

    public void removeContextTerminationHandler(Object id) {
        terminationHandlers.extract(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " of " + this.owner;
    }

    /**
     * Runs every stored handler once and clears them. A second call runs nothing.
     */
    void terminate() {
        // Set first, so a handler added by a running handler runs at once. The stored handlers run
        // from a copy taken before the map is cleared, so a handler may change the map.
        terminated = true;
        final IList<Runnable> handlers = IList.ofAll(terminationHandlers.values());
        terminationHandlers.clear();
        handlers.forEach(Runnable::run);
    }

}
