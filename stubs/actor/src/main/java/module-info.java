// Small working replacement of the maker's module com.calnolio.actor: only the members the stage calls.
module com.calnolio.actor {
    requires transitive com.calnolio.base;
    requires transitive com.calnolio.file;
    requires transitive com.calnolio.log;
    requires transitive com.calnolio.objectbase;
    requires static org.jetbrains.annotations;
    exports com.calnolio.actor;
    exports com.calnolio.actor._stageintegration;
    exports com.calnolio.actor.annotation;
    exports com.calnolio.actor.api;
    exports com.calnolio.actor.async;
    exports com.calnolio.actor.async._stageintegration;
    exports com.calnolio.actor.async.observe;
    exports com.calnolio.actor.async.streams;
    exports com.calnolio.actor.binding;
    exports com.calnolio.actor.interfaces;
    exports com.calnolio.actor.objectbase;
    exports com.calnolio.actor.objectbase.backup;
    exports com.calnolio.actor.objectbase.observer.api;
    exports com.calnolio.actor.objectbase.observer.api.data;
    exports com.calnolio.actor.objectbase.observer.registry;
    exports com.calnolio.actor.systemactors.log;
    exports com.calnolio.actor.systemactors.stage;
    exports com.calnolio.actor.timer;
    exports com.calnolio.actor.underthehood;
    exports com.calnolio.actor.underthehood.reader;
    exports com.calnolio.actor.underthehood.writer;
    exports com.calnolio.actor.worker;
    uses com.calnolio.actor._stageintegration.StageAccess;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.actor._ScottysAgent, com.calnolio.actor.objectbase._ScottysAgent;
}
