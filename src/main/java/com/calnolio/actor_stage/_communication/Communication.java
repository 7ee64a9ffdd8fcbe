package com.calnolio.actor_stage._communication;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.reader.EventValueReader;
import com.calnolio.actor_stage._communication.remote.RemoteStage;
import com.calnolio.actor_stage._internal.Brain;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.actor_stage._internal.ExecutionContext;
import com.calnolio.actor_stage.remote.StageConnector;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.io.sugar.IoFunction;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Communication responsible for {@link RemoteStage} management and event registration across stages
 */
@EnhancedBySuperJava
public final class Communication {

    /**
     * A map with key = alias of {@link RemoteStage}, value = {@link RemoteStage}, contains only stages
     * that are still connected
     */
    private final WMap<String, RemoteStage> remoteStages = WMap.of();

    /**
     * A map with key = {@link StageConnector} used in constructor of {@link RemoteStage}, value is
     * the {@link RemoteStage} on the other side of the connector
     */
    private final Map<StageConnector,RemoteStage> connectorStages = new IdentityHashMap<>();

    /**
     * The director instance
     */
    private final Director director;

    /**
     * Creates the communication of a stage
     *
     * @param director the director containing this communication
     */
    public Communication(Director director) {
        this.director = director;
    }

    /**
     * Connects a remote stage to this stage on the server side
     *
     * @param stageConnector the stage connector
     */
    public void connectServerSideRemoteStage(StageConnector stageConnector) {
        connectRemoteStage(new RemoteStage(director, stageConnector));
    }

    /**
     * Connects a remote stage to this stage on the client side
     *
     * @param stageConnector the stage connector
     * @param alias the alias by which the remote stage should be identified locally
     */
    public void connectClientSideRemoteStage(StageConnector stageConnector, String alias) {
        connectRemoteStage(new RemoteStage(director, stageConnector, alias));
    }

    /**
     * Disconnects a remote stage by the stage connector used to initially connect to the other side
     *
     * @param stageConnector the stage connector
     */
    public void disconnectRemoteStage(@NotNull StageConnector stageConnector) {
        RemoteStage remoteStage;
        // Lookup and removal share one lock, so a concurrent connect or lookup never sees a
        // half-removed stage. The blocking undeploy runs after the lock is released.
        synchronized (this) {
            remoteStage = connectorStages.remove(stageConnector);
            // An unknown connector, or one that was already disconnected, fails here and leaves
            // both maps unchanged.
            if (remoteStage == null)
                throw new IllegalStateException("Could not find a remote stage with this StageConnector!");
            remoteStage.removeAllRemoteListeners();
            remoteStages.extract(remoteStage.remoteStageId());
        }
        // This blocks until undeployment finishes. The maps are already cleared, so an undeploy
        // failure (rethrown by join) leaves the stage unregistered.
        this.<Void>runOnVertx((vertx,stageFuture) -> vertx.undeploy(remoteStage.deploymentID(), stageFuture));
    }

    /**
     * A promise for the on event operation
     *
     * @param actorAddress the address
     * @param eventId the event ID
     * @param consumer the event handler
     * @param eventValueReader the function reading the event value
     * @param <T> the event value type
     * @return a Promise with Void as value type
     */
    public <T> Promise<Void> onEvent(ActorAddress actorAddress, String eventId, Consumer<T> consumer, IoFunction<EventValueReader, @Nullable T> eventValueReader) {
        // This must run inside an actor's execution, because the current actor's context is cast
        // to Brain.
        Brain brain = ActorAccess.context(ExecutionContext.currentActor());

        // The handler is registered locally before the address is checked, both for local and
        // remote targets.
        Promise<Void> registrationPromise = brain.registerEventHandler(actorAddress, eventId, consumer, eventValueReader);
        if (actorAddress.isLocalStageAddress()) {
            return director.hasLocalActor(actorAddress) ? registrationPromise
                    : Promise.failed(Failure.notFound(String.format("No actor with address %s found on the local " +
                            "stage and the address does not contain a remote stage alias!", actorAddress)));
        }
        else {
            // A remote subscription succeeds only if both the local and the remote registration
            // succeed. Their values are discarded in favour of Void.
            return ExecutionContext.currentActor().promiseOfAll(
                    registrationPromise,
                    registerRemoteEvent(brain.getActor().actorAddress(), brain.getSourceInfo(actorAddress).minRevision(), actorAddress, eventId)
            ).thenAwait(v -> ExecutionContext.currentActor().okVoid());
        }
    }

    /**
     * Promise for the off event operation
     *
     * @param actorAddress the address
     * @param eventId the event ID
     * @param consumer the event handler
     * @return a Promise with Void as value type
     */
    public Promise<Void> offEvent(ActorAddress actorAddress, String eventId, Consumer<?> consumer) {
        Brain brain = ActorAccess.context(ExecutionContext.currentActor());

        // Local deregistration is immediate. Only the remote side is asynchronous.
        brain.unregisterEventHandler(actorAddress, eventId, consumer);
        if (actorAddress.isLocalStageAddress()) {
            return director.hasLocalActor(actorAddress) ? ExecutionContext.currentActor().okVoid()
                    : Promise.failed(Failure.notFound("No actor with address " + actorAddress + " found on the local " +
                    "stage and the address does not contain a remote stage alias!"));
        }
        else {
            return deregisterRemoteEvent(brain.getActor().actorAddress(), brain.getSourceInfo(actorAddress).minRevision(), actorAddress, eventId)
                    .thenAwait(v -> ExecutionContext.currentActor().okVoid());
        }
    }

    /**
     * Registers an event remotely
     *
     * @param caller calling actor address
     * @param actorAddress the target actor address
     * @param eventId the event ID
     * @return a Promise indicating the success of the operation
     */
    private Promise<Void> registerRemoteEvent(ActorAddress caller, long callerMinRevision, ActorAddress actorAddress, String eventId) {
        return withRemoteStage(actorAddress, remoteStage -> remoteStage.remoteOnEvent(caller, callerMinRevision, actorAddress, eventId)
                .comment("Remote event registration to " + actorAddress + " for event ID " + eventId));
    }

    /**
     * Deregisters an event remotely
     *
     * @param caller calling actor address
     * @param actorAddress the target actor address
     * @param eventId the event ID
     * @return a Promise indicating the success of the operation
     */
    private Promise<Void> deregisterRemoteEvent(ActorAddress caller, long callerMinRevision, ActorAddress actorAddress, String eventId) {
        return withRemoteStage(actorAddress, remoteStage -> remoteStage.remoteOffEvent(caller, callerMinRevision, actorAddress, eventId)
                .comment("Remote event deregistration to " + actorAddress + " for event ID " + eventId));
    }

    /**
     * Inspects an actor address to find the correct remote stage and executes the given function on it
     *
     * @param actorAddress the actor address
     * @param function the function to execute
     * @param <T> the value type of the promise that the function returns
     * @return the promise returned by the function, or a failed promise if no remote stage was found
     */
    private <T> Promise<T> withRemoteStage(ActorAddress actorAddress, Function<RemoteStage,Promise<T>> function) {
        RemoteStage remoteStage;
        // A local address never resolves to a remote stage, so it yields a not-found failure
        // instead of calling the function.
        if (actorAddress.isLocalStageAddress())
            remoteStage = null;
        else {
            String alias = actorAddress.remoteStageAlias();
            // The lock covers only the lookup. The function runs unlocked, and it may act on a
            // stage that is being disconnected concurrently.
            synchronized (this) {
                remoteStage = remoteStages.getOrNull(alias);
            }

        }
        return remoteStage == null ? Promise.failed(Failure.notFound("No actor with address " + actorAddress + " found!"))
                : function.apply(remoteStage);
    }

    /**
     * Registers the remote stage and deploys it as a worker verticle, undoing the registration if deployment fails
     *
     * @param remoteStage the remote stage
     */
    private void connectRemoteStage(RemoteStage remoteStage) {
        // Both duplicate checks and both inserts happen under one lock. Two concurrent connects
        // with the same connector or alias therefore cannot both pass.
        synchronized (this) {
            if (connectorStages.containsKey(remoteStage.getStageConnector())) {
                throw new IllegalArgumentException("There is already a remote stage connected using the stage connector " + remoteStage.getStageConnector() + "!");
            }
            if (remoteStages.containsKey(remoteStage.remoteStageId())) {
                throw new IllegalArgumentException("There is already a remote stage with alias '" + remoteStage.remoteStageId() + "' connected!");
            }


            // The entries are registered before deployment, which reserves the connector and
            // alias. They are rolled back below if deployment fails.
            connectorStages.put(remoteStage.getStageConnector(), remoteStage);
            remoteStages.inject(remoteStage.remoteStageId(), remoteStage);
        }
        // A flag with finally, rather than a catch, rolls back on any throwable, including errors,
        // and still rethrows it.
        boolean success = false;
        try {
            // The stage is deployed as a worker verticle, so its handlers run on worker threads
            // instead of an event loop.
            this.<String>runOnVertx((vertx,future) -> vertx.deployVerticle(remoteStage, new DeploymentOptions().setWorker(true), future));
            success = true;
        }
        finally {
            if (!success) synchronized (this) {
                connectorStages.remove(remoteStage.getStageConnector());
                remoteStages.extract(remoteStage.remoteStageId());
            }
        }
    }

    /**
     * Executes a consumer that does an asynchronous operation on the vertx instance in a synchronous manner
     *
     * @param vertxConsumer the consumer
     *
     * @throws IllegalStateException if the method was called from the event loop thread
     */
    private <T> void runOnVertx(@NotNull BiConsumer<Vertx, Handler<AsyncResult<T>>> vertxConsumer) {
        // This method blocks until Vert.x completes the operation. Blocking an event loop thread
        // could stop that completion from ever being delivered.
        if (Context.isOnEventLoopThread()) {
            String threadName = Thread.currentThread().getName();
            throw new IllegalStateException("Cannot be called from event loop thread! current thread: " + threadName);
        }
        // The consumer runs on the common fork-join pool, and join waits for the Vert.x handler. A
        // failed result surfaces as a CompletionException wrapping the Vert.x cause.
        CompletableFuture.completedFuture(null).thenComposeAsync(df -> {
            CompletableFuture<T> finishFuture = new CompletableFuture<>();
            vertxConsumer.accept(director.getVertx(), asCompletionHandler(finishFuture));
            return finishFuture;
        }).join();
    }

    @NotNull
    private static <T> Handler<AsyncResult<T>> asCompletionHandler(@NotNull CompletableFuture<T> completableFuture) {
        // This adapts a Vert.x result callback to the future. Success completes it with the
        // result, and failure completes it exceptionally with the cause.
        return av -> {
            if (av.succeeded())
                completableFuture.complete(av.result());
            else
                completableFuture.completeExceptionally(av.cause());
        };
    }
}
