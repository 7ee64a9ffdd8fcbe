/*
 * Declares the internal stage-controller actor API for starting a worker of a given class and for
 * stopping or aborting a worker by its address; of binds a proxy to the target actor.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.base.superjava.EnhancedBySuperJava;

@EnhancedBySuperJava
@ActorApiId(vendorId = 779, classId = 4892)
public interface InternalStageControllerApi extends ActorApi {

  static InternalStageControllerApi of(ActorAddress target) {
    return new _InternalStageControllerApiProxy(target);
  }

  /**
   * The address this resolves with is the kind of value that stopWorker and abortWorker take.
   */
  @Command(100)
  Promise<ActorAddress> startWorker(ClassId classId);

  @Command(101)
  Promise<Void> stopWorker(ActorAddress address);

  @Command(102)
  Promise<Void> abortWorker(ActorAddress address);

}
