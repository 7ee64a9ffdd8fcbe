/**
 * Declares the stage module. It exports the public stage API and its message, remote and failure
 * packages, and keeps the _internal packages unexported. It also registers service implementations
 * for the stage access hook and for several agent classes.
 */
module com.calnolio.actor_stage {
    requires java.management;
    requires com.calnolio.base;
    requires com.calnolio.file;
    requires com.calnolio.actor;
    requires com.calnolio.objectbase;
    requires com.calnolio.log;
    requires static org.jetbrains.annotations;
    requires io.vertx.core;
    exports com.calnolio.actor_stage;
    exports com.calnolio.actor_stage.message;
    exports com.calnolio.actor_stage.remote;
    exports com.calnolio.actor_stage.failure;
    uses com.calnolio.base.sugar.EventQueue;
    // With this provider, StageAccess can be found through a ServiceLoader lookup.
    provides com.calnolio.actor._stageintegration.StageAccess with com.calnolio.actor_stage._internal.StageAccessImpl;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.actor_stage._observe._ScottysAgent, com.calnolio.actor_stage.message._response._ScottysAgent, com.calnolio.actor_stage.message._internal._ScottysAgent, com.calnolio.actor_stage.message._ScottysAgent, com.calnolio.actor_stage.message._call._ScottysAgent, com.calnolio.actor_stage.failure._ScottysAgent;
}
