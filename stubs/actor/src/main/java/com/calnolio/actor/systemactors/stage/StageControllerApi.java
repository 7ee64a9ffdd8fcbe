// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.systemactors.stage;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.actor.objectbase.observer.registry.ObjectbaseActorRegistryApi;
import com.calnolio.base.collection.set.RSet;

/**
 * The system actor that controls a stage. Operation ids: "779,4890/&lt;command&gt;"; the two sub-APIs
 * answer below "779,4890/500/" and "779,4890/501/".
 */
@ActorApiId(vendorId = 779, classId = 4890)
public interface StageControllerApi extends ActorApi {

    @Command(1)
    ObservePromise<RSet<ActorAddress>> runningActors();

    @Command(500)
    StageStatisticsApi stageStatistics();

    @Command(501)
    ObjectbaseActorRegistryApi objectBaseActorRegistry();
}
