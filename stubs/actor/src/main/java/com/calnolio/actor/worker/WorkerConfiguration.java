// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.worker;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.ClassId;

import org.jetbrains.annotations.Nullable;

/** How worker proxies reach their workers: through the local stage controller, optionally for one service. */
public final class WorkerConfiguration {

    /** The address of the stage controller on every stage. */
    private static final String CONTROLLER_PATH = "controller";

    private final @Nullable String serviceName;

    public WorkerConfiguration() {
        this(null);
    }

    private WorkerConfiguration(@Nullable String serviceName) {
        this.serviceName = serviceName;
    }

    public WorkerConfiguration withServiceName(String name) {
        return new WorkerConfiguration(name);
    }

    public Promise<ActorAddress> stageControllerAddress() {
        return Promise.of(ActorAddress.of(CONTROLLER_PATH));
    }

    public ClassId enhanceWorkerClassId(ClassId id) {
        return serviceName == null ? id : id.withServiceName(serviceName);
    }

    public ActorAddress enhanceWorkerAddress(ActorAddress worker) {
        return worker;
    }
}
