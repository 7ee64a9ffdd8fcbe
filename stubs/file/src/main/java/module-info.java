// Small working replacement of the maker's module com.calnolio.file: only the members the stage calls.
module com.calnolio.file {
    exports com.calnolio.file;
}
