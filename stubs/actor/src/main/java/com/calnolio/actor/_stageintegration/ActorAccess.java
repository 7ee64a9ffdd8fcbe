// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.ObjectbaseActorConfiguration;
import com.calnolio.actor.underthehood.ActorApiContext;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** The stage's access to the runtime state of an actor: its context, avatars, open promises and hooks. */
public final class ActorAccess {

    /** How this class reaches the private parts of Actor; installed once by Actor itself. */
    public interface Bridge {
        Object slot(Actor actor);

        Promise<?> loadOperations(Actor actor, ActorApiContext context);

        Promise<Void> afterStart(Actor actor);

        Promise<Void> beforeStop(Actor actor);
    }

    /** The runtime state the stage keeps per actor. */
    private static final class Slot {
        private volatile @Nullable ActorContext context;
        private volatile @Nullable Avatar actorAvatar;
        // Per thread: an objectbase actor runs tasks on its event loop and its transaction workers at once.
        private final ThreadLocal<Avatar> currentAvatar = new ThreadLocal<>();
        private final Set<PendingPromise<?>> pending = ConcurrentHashMap.newKeySet();
        private final Set<AbortablePromise<?>> abortables = ConcurrentHashMap.newKeySet();
    }

    private static volatile Bridge bridge;

    private ActorAccess() {
    }

    /** Called by Actor's class initialiser only. */
    public static void connect(Bridge actorBridge) {
        if (bridge != null) {
            throw new IllegalStateException("ActorAccess is already connected");
        }
        bridge = actorBridge;
    }

    /** A fresh per-actor slot; called by Actor's constructor only. */
    public static Object newSlot() {
        return new Slot();
    }

    private static Slot slot(Actor actor) {
        return (Slot) bridge.slot(actor);
    }

    // ---- context

    public static void attach(Actor actor, ActorContext context) {
        Slot slot = slot(actor);
        synchronized (slot) {
            if (slot.context != null && slot.context != context) {
                throw new IllegalStateException(actor + " is already attached to another context");
            }
            slot.context = context;
        }
    }

    /** The context the stage attached to the actor; IllegalStateException if none. */
    @SuppressWarnings("unchecked")
    public static <C extends ActorContext> C context(Actor actor) {
        ActorContext context = slot(actor).context;
        if (context == null) {
            throw new IllegalStateException(actor + " is not attached to a stage");
        }
        return (C) context;
    }

    public static ObjectbaseActorConfiguration objectbaseActorConfiguration(ObjectbaseActor actor) {
        return actor.objectbaseActorConfiguration();
    }

    // ---- lifecycle hooks; a hook that throws gives a failed promise

    public static Promise<?> loadOperations(Actor actor, ActorApiContext context) {
        return guard(actor, () -> bridge.loadOperations(actor, context));
    }

    public static Promise<Void> afterStart(Actor actor) {
        return guard(actor, () -> bridge.afterStart(actor));
    }

    public static Promise<Void> beforeStop(Actor actor) {
        return guard(actor, () -> bridge.beforeStop(actor));
    }

    private static <T> Promise<T> guard(Actor actor, Supplier<Promise<T>> hook) {
        try {
            Promise<T> promise = hook.get();
            return promise != null ? promise : Promise.failed(Failure.error(actor.logBug(
                    new NullPointerException("A lifecycle hook of " + actor + " returned no promise"))));
        } catch (ActorRuntimeException e) {
            return Promise.failed(e.failure());
        } catch (RuntimeException e) {
            return Promise.failed(Failure.error(actor.logBug(e)));
        }
    }

    // ---- avatars

    public static void setCurrentAvatar(Actor actor, @Nullable Avatar avatar) {
        slot(actor).currentAvatar.set(avatar);
    }

    public static @Nullable Avatar getCurrentAvatar(Actor actor) {
        return slot(actor).currentAvatar.get();
    }

    /** The actor's own avatar, which every task of the actor starts with. */
    public static @Nullable Avatar getActorAvatar(Actor actor) {
        return slot(actor).actorAvatar;
    }

    public static void setActorAvatar(Actor actor, @Nullable Avatar avatar) {
        slot(actor).actorAvatar = avatar;
    }

    // ---- open promises, settled when the actor stops

    /** Registered by Actor.promisePending(); failed by failPendingPromises unless completed before. */
    public static void registerPendingPromise(Actor actor, PendingPromise<?> promise) {
        Set<PendingPromise<?>> pending = slot(actor).pending;
        pending.add(promise);
        promise.always(() -> pending.remove(promise));
    }

    public static void registerAbortablePromise(Actor actor, AbortablePromise<?> promise) {
        Set<AbortablePromise<?>> abortables = slot(actor).abortables;
        abortables.add(promise);
        promise.always(() -> abortables.remove(promise));
    }

    public static void failPendingPromises(Actor actor, Failure failure) {
        Set<PendingPromise<?>> pending = slot(actor).pending;
        for (PendingPromise<?> promise : new ArrayList<>(pending)) {
            pending.remove(promise);
            promise.fail(failure);
        }
    }

    public static void abortAbortablePromises(Actor actor) {
        Set<AbortablePromise<?>> abortables = slot(actor).abortables;
        for (AbortablePromise<?> promise : new ArrayList<>(abortables)) {
            abortables.remove(promise);
            promise.abort();
        }
    }
}
