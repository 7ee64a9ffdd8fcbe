// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

/** Format settings of a transporter (labels only: there is one version and one encoding). */
public final class TransporterSettings {
    public enum Version { V9 }

    public enum Encoding { BINARY }

    private final Version version;
    private final Encoding encoding;

    private TransporterSettings(Version version, Encoding encoding) {
        this.version = version;
        this.encoding = encoding;
    }

    public static TransporterSettings ofNewestVersion(Encoding encoding) {
        return new TransporterSettings(Version.V9, encoding);
    }

    @Override
    public String toString() {
        return version + "/" + encoding;
    }
}
