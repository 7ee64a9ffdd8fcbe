/*
 * Serves the stage controller system actor: it hands worker start, stop and abort requests to the
 * Director and reports a missing worker as a not-found failure. It also exposes the running-actor
 * set, the stage statistics and the objectbase registry. The Director, statistics and registry are
 * fixed at construction. The running-actor set is built on first request and kept current by a
 * Director listener. afterStart and beforeStop attach and detach those listeners, and
 * loadOperations binds each method to an operation id, with readers for its arguments and a writer
 * for its result.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.systemactors.stage.StageControllerApi;
import com.calnolio.actor.systemactors.stage.StageStatisticsApi;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.actor_stage._internal.StageStatistics;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.SetChangeEvent;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The implementation of the functionality of the system actor controlling the stage.
 */
@EnhancedBySuperJava
public final class StageControllerActor extends Actor implements StageControllerApi, InternalStageControllerApi {

	/**
	 * Source of worker lifecycle calls and running-actor events; it is also passed to the
	 * objectbase registry.
	 */
	private final Director director;
	private final StageStatistics statistics;
	private final ObjectbaseActorRegistry objectbaseRegistry;
	
	/**
	 * Null until runningActors() is first called; beforeStop relies on that null to tell whether
	 * the Director listener was ever registered.
	 */
	@Nullable
	private WSet<ActorAddress> runningActorSet;
	
	/**
	 * Kept so that the same listener instance can be passed to unregisterRunningActorsListener in
	 * beforeStop.
	 */
	private Consumer<SetChangeEvent<ActorAddress>> runningActorsListener;
	
	public StageControllerActor(ActorAddress address, Director director) {
		super(address, "StageController");
		this.director = director;
		this.statistics = new StageStatistics(this);
		this.objectbaseRegistry = new ObjectbaseActorRegistry(this, director);
	}
	
	/**
	 * Registration is checked first, so an unknown id yields a failed not-found promise rather
	 * than an exception. A NoSuchElementException thrown by the check itself is rethrown, while
	 * one thrown by the Director's start call becomes the same not-found failure.
	 */
	@Override
	public Promise<ActorAddress> startWorker(ClassId workerId) throws IllegalStateException {
		try {
			if (!director.isWorkerRegistered(workerId)) {
				return promiseFailed(Failure.notFound("Worker with id " + workerId + " has not been registered on the stage!"));
			}
		} catch (NoSuchElementException e) {
			throw rethrow(e);
		}
		
		try {
			return director.startWorker(workerId);
		} catch (NoSuchElementException e) {
			return promiseFailed(Failure.notFound("Worker with id " + workerId + " has not been registered on the stage!"));
		}
	}

	/**
	 * A NoSuchElementException from the Director is returned as a not-found failure saying the
	 * worker has not been started, instead of propagating.
	 */
	@Override
	public Promise<Void> stopWorker(ActorAddress worker) throws IllegalStateException {
		try {
			return director.stopWorker(worker);
		} catch (NoSuchElementException e) {
			return promiseFailed(Failure.notFound("Worker with address " + worker + " has not been started!"));
		}
	}
	
	/**
	 * The Director's abort is not awaited, so the returned promise succeeds through okVoid()
	 * whatever the abort does.
	 */
	@Override
	public Promise<Void> abortWorker(ActorAddress worker) {
		this.director.abortWorker(worker);
		return okVoid();
	}

	/**
	 * The first call registers the listener and seeds the set from what the registration returns.
	 * Later calls return an observation of the same set without registering again.
	 */
	public ObservePromise<RSet<ActorAddress>> runningActors() {
		try {
			if (runningActorSet == null) {
				// Each change event is posted as a runnable instead of being applied directly
				// inside the Director's callback, so the set is changed in the actor's own queued
				// work.
				runningActorsListener = event -> postRunnable(() -> {
					this.runningActorSet.apply(event);
				});
				
				runningActorSet = WSet.ofAll(director.registerRunningActorsListener(runningActorsListener));
			}
			
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		
		return ObservePromise.of(runningActorSet);
	}
	
	public StageStatisticsApi stageStatistics() {
		return this.statistics;
	}

	@Override
	public ObjectbaseActorRegistry objectBaseActorRegistry() {
		return objectbaseRegistry;
	}
	

	/**
	 * Statistics collection and registry listening start before the base start runs; beforeStop
	 * undoes both.
	 */
	@Override
	protected Promise<Void> afterStart() {
		statistics.afterStart();
		objectbaseRegistry.registerListener();
		
		return super.afterStart();
	}
	
	@Override
	protected Promise<Void> beforeStop() {
		try {
			statistics.beforeStop();
			objectbaseRegistry.unregisterListener();
			// Unregister only when runningActors() has created the listener; otherwise
			// runningActorsListener is still null.
			if (this.runningActorSet != null) {
				director.unregisterRunningActorsListener(runningActorsListener);
			}
		} catch (IllegalStateException e) {
			throw rethrow(e);
		}
		return super.beforeStop();
	}
	
	/**
	 * Each operation id is paired with a lambda that reads the arguments from args in parameter
	 * order and, where there is a result, a writer for it. The three worker operations use the
	 * same ids that _InternalStageControllerApiProxy sends, so those strings must change together.
	 */
	@GeneratedBySuperJava
	protected Promise<?> loadOperations(ActorApiContext context) {
		IListBuilder<Promise<Void>> opInits = IListBuilder.of();
		opInits.inject(context.injectObserveSetOperation("779,4890/1", args-> this.runningActors(), (writer, ret) -> writer.writeBeamable((Beamable)ret)));
		
		opInits.inject(context.injectOperation("779,4892/100", args-> CallResult.of(this.startWorker((ClassId)args.readBeamable(ClassId.class)), (ret, writer) -> writer.writeBeamable((ActorAddress)ret))));
		
		// stopWorker and abortWorker return Void, so no result writer is supplied.
		opInits.inject(context.injectOperation("779,4892/101", args-> CallResult.of(this.stopWorker((ActorAddress)args.readBeamable(ActorAddress.class)), null)));
		
		opInits.inject(context.injectOperation("779,4892/102", args-> CallResult.of(this.abortWorker((ActorAddress)args.readBeamable(ActorAddress.class)), null)));
		
		opInits.inject(context.injectObserveLongOperation("779,4890/500/1", args-> this.stageStatistics().freeMemory()));
		opInits.inject(context.injectObserveLongOperation("779,4890/500/2", args-> this.stageStatistics().totalMemory()));
		opInits.inject(context.injectOperation("779,4890/500/3", args-> CallResult.of(this.stageStatistics().maxMemory(), (ret, writer) -> writer.writeLong((long)ret))));
		opInits.inject(context.injectOperation("779,4890/500/4", args-> CallResult.of(this.stageStatistics().cpuCores(), (ret, writer) -> writer.writeInt((int)ret))));
		opInits.inject(context.injectObserveDoubleOperation("779,4890/500/5", args-> this.stageStatistics().systemLoadAverage()));
		
		opInits.inject(context.injectObserveListOperation("779,4890/501/3", args-> this.objectBaseActorRegistry().runningObjectbaseActors(), (writer, ret) -> writer.writeBeamable((Beamable)ret)));
		// Map keys are written as ints, and requireNonNull makes a null key fail the write; values
		// are written as beamables.
		opInits.inject(context.injectOperation("779,4890/501/101", args-> CallResult.of(this.objectBaseActorRegistry().getRoots(args.readLong()), (ret, writer) -> writer.writeBeamable((IMap)ret, (w1, e1) -> w1.writeInt((Integer)Objects.requireNonNull(e1)), (w2, e2) -> w2.writeBeamable((Beamable)e2)))));
		opInits.inject(context.injectOperation("779,4890/501/102", args-> CallResult.of(this.objectBaseActorRegistry().getFieldData(args.readLong(), (DefaultObjectbaseData)args.readBeamable(DefaultObjectbaseData.class), args.readInt()), (ret, writer) -> writer.writeBeamable((ObjectbaseData)ret))));
		opInits.inject(context.injectOperation("779,4890/501/103", args-> CallResult.of(this.objectBaseActorRegistry().getCurrentRevisionID(args.readLong()), (ret, writer) -> writer.writeLong((long)ret))));
		// The list, map and set queries each read a long, a data descriptor and two ints, and
		// reply with a PartialList of beamables.
		opInits.inject(context.injectOperation("779,4890/501/104", args-> CallResult.of(this.objectBaseActorRegistry().getListData(args.readLong(), (ListObjectbaseData)args.readBeamable(ListObjectbaseData.class), args.readInt(), args.readInt()), (ret, writer) -> writer.writeBeamable((PartialList)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
		opInits.inject(context.injectOperation("779,4890/501/105", args-> CallResult.of(this.objectBaseActorRegistry().getMapData(args.readLong(), (MapObjectbaseData)args.readBeamable(MapObjectbaseData.class), args.readInt(), args.readInt()), (ret, writer) -> writer.writeBeamable((PartialList)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
		opInits.inject(context.injectOperation("779,4890/501/106", args-> CallResult.of(this.objectBaseActorRegistry().getSetData(args.readLong(), (SetObjectbaseData)args.readBeamable(SetObjectbaseData.class), args.readInt(), args.readInt()), (ret, writer) -> writer.writeBeamable((PartialList)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
		
		// The returned promise combines every injection promise, so loading finishes only when all
		// operations are injected.
		return promiseOfAll(opInits.build());
	}
	
	// Returns the given exception so that callers can write "throw rethrow(e)".
	private static RuntimeException rethrow(RuntimeException e) {
		return e;
	}
	
}
