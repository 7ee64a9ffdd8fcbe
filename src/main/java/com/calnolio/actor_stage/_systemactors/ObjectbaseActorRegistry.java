/*
 * Keeps a registry of the stage's objectbase actors and forwards inspection requests to each
 * actor's observer. register gives each new address a handle from a rising counter. It records the
 * actor in three collections: the details list, the handle-to-entry map and the address-to-handle
 * map. When the director reports actors extracted from its running set, their records are dropped
 * from all three. Registration and removal both run as runnables posted to the parent actor.
 * Removals are seen only between registerListener and unregisterListener.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.api.SubApiImplementation;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.objectbase.observer.registry.ObjectbaseActorRegistryApi;
import com.calnolio.actor.systemactors.stage.StageControllerApi;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class ObjectbaseActorRegistry extends SubApiImplementation
    implements ObjectbaseActorRegistryApi {

  /**
   * Exposed to callers through runningObjectbaseActors and kept in step with entries and
   * handlesByAddress.
   */
  private final WList<ObjectbaseActorRegistryApi.ActorDetails> actorDetails = WList.of();
  private final WMap<Long, ActorEntry> entries = WMap.of();
  /**
   * Pre-incremented, so the first handle is 1, and a removed actor's handle is never handed out
   * again.
   */
  private final AtomicLong handleCounter = new AtomicLong(0);
  private final Director director;

  /**
   * Held in a field so that the same instance is passed to the director on both registration and
   * unregistration.
   */
  private final Consumer<SetChangeEvent<ActorAddress>> listener =
      this::onActorsChanged;

  /**
   * Guards register against duplicates and maps an extracted address back to its handle for
   * removal.
   */
  private final WMap<ActorAddress, Long> handlesByAddress = WMap.of();

  public ObjectbaseActorRegistry(@NotNull Actor parent, Director director) {
    super(parent, StageControllerApi.class, "779,4890/501");
    this.director = director;
  }

  @Override
  public ObservePromise<RList<ObjectbaseActorRegistryApi.ActorDetails>> runningObjectbaseActors() {
    return ObservePromise.of(actorDetails);
  }

  @Override
  public Promise<IMap<Integer, AbstractAddressableObjectbaseData>> getRoots(long actorHandle) {
    // Each read goes through withObserver, so an unknown handle fails as not found before any
    // observer is contacted.
    return withObserver(actorHandle, ObjectbaseObserverApi::getRoots);
  }

  @Override
  public Promise<ObjectbaseData> getFieldData(long actorHandle, DefaultObjectbaseData obj, int idx) {
    return withObserver(actorHandle, observer -> observer.getFieldData(obj, idx));
  }

  @Override
  public Promise<Long> getCurrentRevisionID(long actorHandle) {
    return withObserver(actorHandle, ObjectbaseObserverApi::getCurrentRevisionID);
  }

  @Override
  public Promise<PartialList<ObjectbaseData>> getListData(
      long actorHandle, ListObjectbaseData obj, int startPosition, int count) {
    return withObserver(actorHandle, observer -> observer.getListData(obj, startPosition, count));
  }

  @Override
  public Promise<PartialList<ObjectbaseDataPair>> getMapData(
      long actorHandle, MapObjectbaseData obj, int startPosition, int count) {
    return withObserver(actorHandle, observer -> observer.getMapData(obj, startPosition, count));
  }

  @Override
  public Promise<PartialList<ObjectbaseData>> getSetData(
      long actorHandle, SetObjectbaseData obj, int startPosition, int count) {
    return withObserver(actorHandle, observer -> observer.getSetData(obj, startPosition, count));
  }

  @Override
  public void register(@NotNull ActorAddress address, @NotNull String actorTypeId) {
    parentActor()
        .postRunnable(
            () -> {
              // A repeat registration of the same address is ignored and keeps its first handle
              // and type id, even if the type id differs.
              if (!handlesByAddress.containsKey(address)) {
                // For example, if the counter stands at 2, this actor gets handle 3, which keys
                // both entries and handlesByAddress.
                ActorDetails d =
                    new ActorDetails(address, actorTypeId, handleCounter.incrementAndGet());
                actorDetails.inject(d);
                entries.inject(d.uniqueHandle(), new ActorEntry(d));
                handlesByAddress.inject(address, d.uniqueHandle());
              }
            });
  }

  /**
   * Until this runs, extracted actors stay in the registry and their handles keep resolving.
   */
  void registerListener() {
    this.director.registerRunningActorsListener(listener);
  }

  void unregisterListener() {
    this.director.unregisterRunningActorsListener(listener);
  }

  // A handle that was never registered, or whose actor has been removed, has no entry to read.
  private <T> Promise<T> withObserver(
      long actorHandle, Function<ObjectbaseObserverApi, Promise<T>> call) {
    return entries.containsKey(actorHandle)
        ? call.apply(getObserver(actorHandle))
        : Promise.failed(
            Failure.notFound("No objectbase actor is registered under handle " + actorHandle));
  }

  // Lazily creates the observer proxy for the registered actor.
  private ObjectbaseObserverApi getObserver(long actorHandle) {
    // actorHandle must be registered and not yet removed, which the callers check.
    ActorEntry entry = entries.get(actorHandle);
    // The proxy is built once per entry and reused by every later call on the same handle.
    if (entry.observer == null) {
      entry.observer =
          ObjectbaseObserverApi.of(
              entry.details.address(),"779,4891/" + Integer.toString(0x1267));

    }
    return entry.observer;
  }

  private void onActorsChanged(SetChangeEvent<ActorAddress> event) {
    // The change is applied on the parent actor, the same path register uses, so both kinds of
    // change are made there.
    parentActor()
        .postRunnable(
            () -> {
              // Only extraction events remove anything; every other event type is ignored.
              if (event.type() == SetChangeEvent.Type.EXTRACT) {
                for (ActorAddress extracted : event.oldElements()) {
                  // A null handle means this address was never registered here, so the other two
                  // collections are left untouched.
                  Long handle = handlesByAddress.absentReturningValue(extracted);
                  if (handle != null) {
                    // Removes the details for this address from the exposed list, matching by
                    // address because the list is not keyed by handle.
                    actorDetails.extractIf((details) -> details.address().equals(extracted));
                    entries.absent(handle);
                  }
                }
              }
            });
  }


  /**
   * Pairs a registration's details with its observer proxy, which stays null until getObserver
   * first needs it.
   */
  @EnhancedBySuperJava
  private static final class ActorEntry {
    @NotNull private final ObjectbaseActorRegistryApi.ActorDetails details;
    @Nullable private ObjectbaseObserverApi observer;

    private ActorEntry(@NotNull ActorDetails details) {
      this.details = details;
      observer = null;
    }
  }
}
