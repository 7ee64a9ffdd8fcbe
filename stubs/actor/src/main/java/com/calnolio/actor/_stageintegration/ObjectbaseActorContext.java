// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor._stageintegration;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.ObjectbaseStatisticsApi;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.objectbase.ObjectbaseException;

import java.util.concurrent.Callable;

/** The context of an objectbase actor (implemented by the stage's ObjectbaseBrain). */
public interface ObjectbaseActorContext extends ActorContext {
    @Override
    ObjectbaseActor getActor();

    <T extends BeamableObject> T getRoot(int key);

    void createSnapshot(WParticleTunnel tunnel) throws ObjectbaseException, InterruptedException;

    /** Runs op in a write transaction; only from the actor itself, outside any transaction. */
    <T> Promise<T> runInWriteTransaction(Callable<Promise<T>> op);

    <T> Promise<T> runInReadTransaction(Callable<Promise<T>> op);

    ObjectbaseStatisticsApi getStatisticsAccess();

    ObjectbaseObserverApi getObserverAccess();
}
