// Small working replacement of the maker's module com.calnolio.log: only the members the stage calls.
module com.calnolio.log {
    requires transitive com.calnolio.base;
    requires transitive com.calnolio.file;
    exports com.calnolio.log;
    exports com.calnolio.log.query;
    exports com.calnolio.log.records;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.log._ScottysAgent;
}
