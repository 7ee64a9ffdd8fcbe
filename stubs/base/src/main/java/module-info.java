// Small working replacement of the maker's module com.calnolio.base: only the members the stage calls.
module com.calnolio.base {
    exports com.calnolio.base.collection;
    exports com.calnolio.base.collection.iterate;
    exports com.calnolio.base.collection.list;
    exports com.calnolio.base.collection.listset;
    exports com.calnolio.base.collection.map;
    exports com.calnolio.base.collection.set;
    exports com.calnolio.base.collection.solo;
    exports com.calnolio.base.collection.tree;
    exports com.calnolio.base.io.particle;
    exports com.calnolio.base.io.ram;
    exports com.calnolio.base.io.sugar;
    exports com.calnolio.base.misc;
    exports com.calnolio.base.scotty;
    exports com.calnolio.base.scotty.underthehood;
    exports com.calnolio.base.sugar;
    exports com.calnolio.base.superjava;
    // The objectbase restores the values of a rolled-back write into the live collections.
    opens com.calnolio.base.collection.list to com.calnolio.objectbase;
    opens com.calnolio.base.collection.map to com.calnolio.objectbase;
    opens com.calnolio.base.collection.set to com.calnolio.objectbase;
    opens com.calnolio.base.collection.solo to com.calnolio.objectbase;
    opens com.calnolio.base.collection.tree to com.calnolio.objectbase;
    uses com.calnolio.base.scotty.underthehood.ScottysAgent;
    provides com.calnolio.base.scotty.underthehood.ScottysAgent with com.calnolio.base.misc._ScottysAgent, com.calnolio.base.collection._ScottysAgent;
}
