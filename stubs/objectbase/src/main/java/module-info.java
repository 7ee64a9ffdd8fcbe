// Small working replacement of the maker's module com.calnolio.objectbase: only the members the stage calls.
module com.calnolio.objectbase {
    requires transitive com.calnolio.base;
    requires transitive com.calnolio.file;
    exports com.calnolio.objectbase;
    exports com.calnolio.objectbase.txn;
    exports com.calnolio.objectbase.underthehood.viewer;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.objectbase._ScottysAgent;
}
