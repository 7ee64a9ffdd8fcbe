/*
 * Forwards InternalStageControllerApi calls to the actor at the given address. Each method writes
 * its argument as a beamable and calls the operation id that StageControllerActor.loadOperations
 * binds to the same method. startWorker reads an ActorAddress back, and the two Void methods pass
 * no reader.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/**
 * A local proxy object for a remote {@link InternalStageControllerApi}.
 */
@GeneratedBySuperJava
public final class _InternalStageControllerApiProxy extends AbstractActorApiProxy implements InternalStageControllerApi {

	public _InternalStageControllerApiProxy(ActorAddress address) {
		super(address);
	}

	@Override
	public Promise<ActorAddress> startWorker(ClassId workerId) {
		return call("779,4892/100", writer -> writer.writeBeamable(workerId), reader -> (ActorAddress)reader.readBeamable(ActorAddress.class));
	}

	@Override
	public Promise<Void> stopWorker(ActorAddress worker) {
		return call("779,4892/101", writer -> writer.writeBeamable(worker), null);
	}

	@Override
	public Promise<Void> abortWorker(ActorAddress worker) {
		return call("779,4892/102", writer -> writer.writeBeamable(worker), null);
	}
	
}
